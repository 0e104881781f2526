package kd.bos.org;

import kd.bos.entity.validate.AbstractValidator;

/**
 * @see 组织单据保存校验
 * 组织单据保存校验
 */
@Deprecated
public class OrgSaveValidator extends AbstractValidator {

	/** {@inheritDoc} **/
	@Override
	public void validate() {
	}

}
