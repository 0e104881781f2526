/*
 * Runs the shared OrgValidator over the saved entities for the save operation, passing true as its
 * third constructor argument.
 */
package kd.bos.org.opplugin.save;

import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * @description 组织保存校验器
 */
public class OrgSaveOpValidator extends AbstractOrgOpValidator {
	public OrgSaveOpValidator(OrgOpContext context) {
		super(context);
	}

	@Override
	public void validate() {
		// 组织保存操作组织校验器
		OrgValidator validator = new OrgValidator(orgOpContext, dataEntities, true);
		validator.validate();
	}
}
