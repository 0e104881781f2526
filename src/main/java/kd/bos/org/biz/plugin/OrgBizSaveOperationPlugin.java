/*
 * Keeps each business type's default view schema in step after the save transaction. For existing
 * types it copies the number, and also the name for user-defined types, onto the default views and
 * stamps the modifier. For new types it creates a default view schema with a fresh id and then
 * registers a root duty org, throwing if that registration fails.
 */
package kd.bos.org.biz.plugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgParam;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgBizSaveOperationPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Each saved entity is handled separately, in the order the event supplies them.
		for(DynamicObject bizObj : e.getDataEntities()) {
			saveViewSchema(bizObj);
		}
	}

	private void saveViewSchema(DynamicObject bizObj) {
		Object treeTypeId = bizObj.getPkValue();
		String number = bizObj.getString("fnumber");
		String name = bizObj.getString("fname");
		String userId = RequestContext.get().getUserId();
		Date time = new Date();
		
		// Loaded records take the update path, and all others take the create path.
		if(bizObj.getDataEntityState().getFromDatabase()) {
			
			QFilter treetypeFilter = new QFilter("treetypeid", "=", treeTypeId);
			// Only the views marked as default are changed, and other views of the type keep their
			// values.
			QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
			QFilter[] filters = new QFilter[] { treetypeFilter, defaultFilter };
			
			String selectFields = "id,number,name,treetype,modifier,modifytime";
			
			DynamicObject[] viewArr = BusinessDataServiceHelper.load("bos_org_viewschema", selectFields, filters);
			// A type without a default view is left as it is.
			if (viewArr == null || viewArr.length == 0)
				return;

			for (DynamicObject viewObj : viewArr) {
				viewObj.set("number", number);
				viewObj.set("treetype", number);
				// The name is copied only for user-defined types, so preset types keep their view
				// name.
				if(bizObj.getBoolean("fuserdefine"))
					viewObj.set("name", name);
				viewObj.set("modifier", userId);
				viewObj.set("modifytime", time);
			}

			SaveServiceHelper.save(viewArr);
			
		} else {

			DynamicObject viewObj = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
			
			// A single generated id serves as both id and masterid of the new view.
			long id = ORM.create().genLongId("bos_org_viewschema");
			viewObj.set("id", id);
			viewObj.set("masterid", id);
			viewObj.set("number", number);
			viewObj.set("treetype", number);
			viewObj.set("treetypeid", treeTypeId);
			viewObj.set("name", name);
			viewObj.set("isdefault", Boolean.TRUE);
			viewObj.set("status", "C");
			viewObj.set("enable", 1);
			viewObj.set("startdate", Utils.getDate(0));
			viewObj.set("enddate", Utils.getEndDate());
			viewObj.set("creator", userId);
			viewObj.set("createtime", time);
			viewObj.set("modifier", userId);
			viewObj.set("modifytime", time);
			
			DynamicObject[] viewArr = new DynamicObject[] { viewObj };
			SaveServiceHelper.save(viewArr);

			// The root org is registered only after the view schema has been saved.
			saveRootOrg(bizObj);
		}
	}

	private void saveRootOrg(DynamicObject bizObj) {
		OrgParam orgParam = new OrgParam();
		// The duty is keyed by the type's number, and the unit is flagged as a control unit.
		orgParam.setDuty(bizObj.getString("fnumber"));
		orgParam.setControlUnit(true);

		OrgUnitServiceHelper.addDutyRoot(orgParam);

		// A failed registration is raised as KDBizException carrying the message reported by
		// OrgParam.
		if (!orgParam.isSuccess())
			throw new KDBizException(orgParam.getMsg());
	}
	
}
