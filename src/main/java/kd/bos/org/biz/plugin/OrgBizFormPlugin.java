/*
 * Runs the edit form for business types. A new type gets the lowest free column slot from
 * fispresetbiz1 to fispresetbiz10, written into ffieldname and propertyname, and a warning is
 * shown once all ten slots are taken. Switching fuserdefine off clears both fields. A save is
 * cancelled whenever OrgViewUtils.isNumberUnSupport rejects the number together with the
 * user-defined flag.
 */
package kd.bos.org.biz.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgBizFormPlugin extends AbstractFormPlugin {

	private static final String FIELD_NAME = "ffieldname";
	private static final String PROPERTY_NAME = "propertyname";

	private static final String F_USER_DEFINE = "fuserdefine";

	@Override
	public void afterCreateNewData(EventObject e) {
		isBaseTypeOvertop();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		if (F_USER_DEFINE.equals(proName)) {
			DynamicObject bizObj = this.getModel().getDataEntity();
			// Switching the flag on runs slot allocation again. For records loaded from the
			// database that call returns early, so those records keep their slot.
			if (bizObj.getBoolean(F_USER_DEFINE))
				isBaseTypeOvertop();
			else {
				this.getModel().setValue(FIELD_NAME, "");
				this.getModel().setValue(PROPERTY_NAME, "");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		FormOperate operate = (FormOperate) evt.getSource();
		String operateKey = operate.getOperateKey();

		if ("save".equalsIgnoreCase(operateKey)) {
			DynamicObject bizObj = this.getModel().getDataEntity();
			// The boolean result becomes the cancel flag directly, so true stops the save.
			boolean isCancel = OrgViewUtils.isNumberUnSupport(getView(), bizObj.getString("fnumber"),
					bizObj.getBoolean(F_USER_DEFINE));
			evt.setCancel(isCancel);
		}
	}

	/**
	 * Returns true when ten or more stored types already hold a slot name, and shows message
	 * M00041 with the limit of 10.
	 */
	private boolean isBaseTypeOvertop() {
		if (this.getModel().getDataEntity().getDataEntityState().getFromDatabase())
			return false;

		String selectFields = "id," + FIELD_NAME;

		// This filter matches every bos_org_biz row whose field name starts with the slot prefix.
		QFilter filter = new QFilter(FIELD_NAME, "like", "fispresetbiz%");
		QFilter[] filters = new QFilter[] { filter };

		DynamicObjectCollection bizCol = QueryServiceHelper.query("bos_org_biz", selectFields, filters);
		boolean isOvertop = false;

		List<Integer> usedIndexList = new ArrayList<Integer>();
		if (Utils.isListNotEmpty(bizCol)) {
			for (DynamicObject bizObj : bizCol) {
				// The slot number is taken from what follows the prefix, so fispresetbiz7 gives 7.
				String suffix = bizObj.getString(FIELD_NAME).replace("fispresetbiz", "");
				int index = Integer.parseInt(suffix);
				usedIndexList.add(index);
			}

			// Rows are counted rather than distinct numbers, so ten matching rows reach the limit.
			if (usedIndexList.size() >= 10)
				isOvertop = true;
		}
		if (isOvertop) {
			this.getView().showTipNotification(OrgMessage.getMessage("M00041", new Object[] { 10 }));
		} else {
			makeFieldname(usedIndexList);
		}

		return isOvertop;
	}

	private void makeFieldname(List<Integer> usedIndexList) {
		// The lowest free number is chosen. For example, with used slots 1, 2 and 4, both fields
		// become fispresetbiz3.
		for (int i = 1; i <= 10; i++) {
			if (!usedIndexList.contains(i)) {
				this.getModel().setValue(FIELD_NAME, "fispresetbiz" + i);
				this.getModel().setValue(PROPERTY_NAME, "fispresetbiz" + i);
				break;
			}
		}
	}
}
