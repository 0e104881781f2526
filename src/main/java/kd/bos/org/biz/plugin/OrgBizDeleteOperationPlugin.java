/*
 * Handles deletion of organization business types. A validator rejects a type while any structure
 * under its views names an org other than the root org. Before the delete transaction, the
 * structures and view schemas tied to each type's primary key are removed.
 */
package kd.bos.org.biz.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgBizDeleteOperationPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		String pages = "bos_org_viewschema_main,bos_org_viewschema,bos_org_viewschema_ou,bos_org_viewschema_biz";
		// The four form ids are joined by commas with no spaces and stored as one string value of
		// this option variable before the validator is registered.
		getOption().setVariableValue("ignorerefentityids", pages);

		e.addValidator(new OrgBizDeleteValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject dataEntities[] = e.getDataEntities();

		// With no entities, nothing is deleted.
		if (dataEntities == null || dataEntities.length == 0)
			return;

		List<Object> ids = new ArrayList<Object>(dataEntities.length);
		for (DynamicObject bizObj : dataEntities) {
			ids.add(bizObj.getPkValue());
		}
		// Structures are deleted first and matched through their view's treetypeid. The view
		// schemas themselves are then deleted by their own treetypeid.
		QFilter treetypeFilter = new QFilter("view.treetypeid", "in", ids);
		QFilter[] filters = new QFilter[] { treetypeFilter };
		DeleteServiceHelper.delete("bos_org_structure", filters);

		treetypeFilter = new QFilter("treetypeid", "in", ids);
		filters = new QFilter[] { treetypeFilter };
		DeleteServiceHelper.delete("bos_org_viewschema", filters);
	}

	/**
	 * Each entity is checked on its own, so an error is attached only to the types that fail.
	 */
	private static class OrgBizDeleteValidator extends AbstractValidator {

		@Override
		public void validate() {
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				validateOrgStructure(dataEntity);
			}
		}

		private void validateOrgStructure(ExtendedDataEntity dataEntity) {
			DynamicObject orgBizObj = dataEntity.getDataEntity();
			QFilter viewFilter = new QFilter("view.treetypeid", "=", orgBizObj.getPkValue());
			// Structures of the root org are ignored. For example, a view holding structures for
			// the root org and org A fails on org A, while a view holding only the root org
			// passes.
			QFilter orgFilter = new QFilter("org", "!=", OrgUnitServiceHelper.getRootOrgId());
			QFilter[] filters = new QFilter[] { viewFilter, orgFilter };

			// Only one matching row is fetched, so the message names just one view and org even
			// when several match.
			DynamicObject structObj = QueryServiceHelper.queryOne("bos_org_structure", "view.name view,org.name org",
					filters);

			if (structObj != null) {
				addErrorMessage(dataEntity,
						OrgMessage.getMessage("M00133",
								new Object[] { structObj.getString("view"), structObj.getString("org") }));
			}
		}
	}
}
