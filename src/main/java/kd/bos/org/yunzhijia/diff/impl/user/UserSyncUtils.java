/*
 * Turns a raw user property value into display text for diff views: gender, status or enable, and
 * isincharge are translated through lookup maps of UserCompareRuleSingleton, birthday is formatted
 * as yyyy-MM-dd, and any other field uses toString.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;

public class UserSyncUtils {
	
	/**
	 * 获取差异的展示属性值
	 * @param srcField 属性id
	 * @param value 值
	 * @return 属性值
	 */
	public static String getDiffProShowValue(String srcField, Object value) {
		UserCompareRuleSingleton rule = UserCompareRuleSingleton.getInstance();
		String showValue = "";
		// Blank values show as empty text.
		if(StringUtils.isBlank(value))
			return showValue;
		if("gender".equals(srcField)){
			// A value with no entry in the lookup map gives null.
			showValue = rule.getGenderMap().get(value.toString());
		} else if ("status".equals(srcField)||"enable".equals(srcField)){
			showValue = rule.getStatusMap().get(value.toString());
		} else if ("birthday".equals(srcField)){
			// The birthday value must be a Date, otherwise the cast throws.
			showValue = Utils.formatDate((Date)value,"yyyy-MM-dd");
		} else if ("isincharge".equals(srcField)){
			showValue = rule.getChargeMap().get(value.toString());
		} else {
			showValue = value.toString();
		}
		return showValue;
	}
}
