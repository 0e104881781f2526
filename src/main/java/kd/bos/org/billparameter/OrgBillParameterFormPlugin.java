/*
 * When a bill parameter record is created, adds one entry row for the long-name field
 * structure.fullname and copies its combo-list, search and width settings from the fuzzy-search
 * configuration of the form named by the bindformid custom parameter. If that form has no settings
 * for the field, default values are used instead. The search cell of that row is then locked.
 */
package kd.bos.org.billparameter;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OrgBillParameterFormPlugin extends AbstractFormPlugin{
	private static final String STRUCTURE_FULLNAME = "structure.fullname";
	private static final String FIELDID = "fieldid";
	private static final String FIELDNAME = "fieldname";
	private static final String ISCOMBOLISTSHOW = "iscombolistshow";
	private static final String ISSEARCH = "issearch";
	private static final String FIELDWIDTH = "fieldwidth";
	private static final String PARAM_BINDFORMID = "bindformid";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		createNewEntryRowWithDefault();
	}
	
	// 设置默认长名称参数,调用者为基础资料，默认长名称的参数跟基础资料一致
	private void createNewEntryRowWithDefault() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object bindFormId = formShowParameter.getCustomParam(PARAM_BINDFORMID);

		Map<String, Map<String,Object>> field2ComboConfig = BaseUtils.getFuzzySearchPropConfig((String)bindFormId);
		

		// The bound form's configuration is keyed by field id, so only the long-name field's
		// settings are read here.
		Map<String, Object> comboConfig = field2ComboConfig.get(STRUCTURE_FULLNAME);
		
		// The defaults false, false and 255 apply when the bound form has no entry, or an empty
		// entry, for structure.fullname, so the row is still created.
		Boolean isComboListShow = Boolean.FALSE;	// 主要考虑到如果基础资料尚未关联长名称字段，这里也能够默认生成长名称的相关配置
		Boolean isSearch = Boolean.FALSE;
		BigDecimal fieldWidth = new BigDecimal("255");
		if(comboConfig != null && comboConfig.size() > 0){
			isComboListShow = (Boolean)comboConfig.get(ISCOMBOLISTSHOW);
			isSearch = (Boolean)comboConfig.get(ISSEARCH);
			fieldWidth = (BigDecimal)comboConfig.get(FIELDWIDTH);
		}
		
		// The new row's index is returned here, and every setValue call and the setEnable call
		// below write to that same row.
		int index = this.getModel().createNewEntryRow("entryentity");
		this.getModel().setValue(FIELDID, STRUCTURE_FULLNAME, index);
		this.getModel().setValue(FIELDNAME, ResManager.loadKDString("长名称","OrgBillParameterFormPlugin_0", "bos-org-formplugin", new Object[0]), index);
		this.getModel().setValue(ISCOMBOLISTSHOW, isComboListShow, index);
		this.getModel().setValue(ISSEARCH, isSearch, index);
		this.getModel().setValue(FIELDWIDTH, fieldWidth , index);
		
		// Only the issearch cell of this one row is disabled, so the other cells stay editable.
		this.getView().setEnable(Boolean.FALSE, index, new String[] {ISSEARCH});// 默认长名称的issearch字段不可编辑
		
	}
}
