/*
 * Forwards view-schema deletes and saves to OrgUnitServiceHelper and records the outcome in the
 * operation result. On success, both methods set the bill count and add the success ids; on
 * failure they throw KDBizException with the helper's error message. A save builds its parameter
 * from the schema object's id, number, name and tree type.
 */
package kd.bos.orgview.orgviewmaintain;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.org.biz.view.OrgViewSchemaBaseServicePlugin;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgViewMainServicePlugin extends OrgViewSchemaBaseServicePlugin {

	@Override
	protected void deleteViewSchema(List<Long> schemaIds) {
		OrgApiResult result = OrgUnitServiceHelper.deleteOrgViewSchema(schemaIds);
		if (result.isSuccess()) {
			// The helper reports one result for the whole batch, so every requested id is counted
			// and recorded as succeeded.
			this.getOperationResult().setBillCount(schemaIds.size());
			this.getOperationResult().getSuccessPkIds().addAll(schemaIds);
		} else {
			throw new KDBizException(result.getErrorMsg());
		}
	}

	@Override
	protected void saveViewSchema(DynamicObject schemaObj) {
		ViewSchemaParam param = new ViewSchemaParam();
		// 方案已存在时按id更新，否则将id作为customId传入
		Long pk = schemaObj.getLong("id");
		if (QueryServiceHelper.exists("bos_org_viewschema", pk)) {
			param.setId(pk);
		} else {
			param.setCustomId(pk);
		}
		param.setNumber(schemaObj.getString("number"));
		param.setName(schemaObj.getString("name"));
		DynamicObject treetypeObj = schemaObj.getDynamicObject("treetypeid");
		// Without a tree type, the view type and view type id stay unset in the parameter.
		if (treetypeObj != null) {
			param.setViewType(treetypeObj.getString("fnumber"));
			param.setViewTypeId(treetypeObj.getLong("id"));
		}
		OrgApiResult result = OrgUnitServiceHelper.saveOrgViewSchema(param);
		if (result.isSuccess()) {
			this.getOperationResult().setBillCount(1);
			// The schema id is recorded as the success id whether the save updated an existing
			// schema or created a new one.
			this.getOperationResult().getSuccessPkIds().add(pk);
		} else {
			throw new KDBizException(result.getErrorMsg());
		}
	}
}
