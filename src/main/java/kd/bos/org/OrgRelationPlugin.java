/*
 * A form for an organization relation type. It fills the from and to type combos with the
 * organization business types and disables them once any relation uses the type. On close, a saved
 * record's id is returned to the parent.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgRelationPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//设置实体类型
		this.initOrgViewType();
		this.lockType();
	}
	
	/** 
	 * 设置实体类型
	 */
	private void initOrgViewType() {
		List<Map<String, String>> bizMapList = OrgUnitServiceHelper.getOrgBizSelectorList();
		List<ComboItem> propertyItems = new ArrayList<>(bizMapList.size());
		ComboItem comboItem;
		for (Map<String, String> bizMap : bizMapList) {
			// A map from the service may hold several entries; each entry becomes one item, with
			// its key as the value and its text as the caption.
			for (Map.Entry<String, String> entry : bizMap.entrySet()) {
				comboItem = new ComboItem();
				comboItem.setValue(entry.getKey());
				comboItem.setCaption(new LocaleString(entry.getValue()));
				propertyItems.add(comboItem);
			}
		}
		
		ComboEdit totypeField = this.getControl("totype");
		// The same item list feeds both combos, so they offer identical choices.
		totypeField.setComboItems(propertyItems);
		
		ComboEdit fromtypeField = this.getControl("fromtype");
		fromtypeField.setComboItems(propertyItems);
	}
	
	private void lockType() {
		DynamicObject typeObj = this.getModel().getDataEntity();
		Object pk = typeObj.getPkValue();
		// A pk that is null or "0" marks an unsaved record, which no relation can reference yet.
		if(pk != null && !"0".equals(pk.toString())) {
			QFilter typeFilter = new QFilter("typerelation", "=", pk);
			QFilter[] filters = {typeFilter};
			
			// If any bos_org_orgrelation row points at this type through typerelation, both type
			// fields are disabled.
			if(QueryServiceHelper.exists("bos_org_orgrelation", filters))
				this.getView().setEnable(Boolean.FALSE,  new String[] { "fromtype", "totype" });
		}
	}
	
    @Override
    public void beforeClosed(BeforeClosedEvent beforeclosedevent) {
    	Object pkValue = this.getModel().getDataEntity().getPkValue();
		// The pk must parse as a long; 0 means an unsaved record, in which case nothing is
		// returned.
		if (Long.parseLong(pkValue.toString()) != 0L) {
			this.getView().returnDataToParent(pkValue);
		}
    }
	
	public static final String BTN_OK = "btnok";
	public static final String BTN_CANCEL = "btncancel";
}
