/*
 * Presets the group of a new business attribute from the "group" custom parameter its opener
 * passed; without custom parameters, the group is left as created.
 */
package kd.bos.org.duty;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 业务属性表单插件
 */
public class OrgDutyPlugin extends AbstractFormPlugin {

    /**
     * 单据初始化事件
     * 
     * @param e
     *            EventObject
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        if (paramMap != null) {
            this.getModel().setValue("group", paramMap.get("group"));
        }
    }

}
