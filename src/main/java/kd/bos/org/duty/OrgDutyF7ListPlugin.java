/*
 * Hides the tree button panel and the include-lower-levels option on the business-attribute F7
 * list when it initializes.
 */
package kd.bos.org.duty;

import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 业务属性F7列表插件
 */
public class OrgDutyF7ListPlugin extends AbstractTreeListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(Boolean.FALSE, "flexpanel_treebtn", "iscontainlower");
    }
}
