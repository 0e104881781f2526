/*
 * Narrows the orgduty F7 picker on the import form to the group of the orgduty already chosen.
 * registerListener attaches a before-F7 listener to the orgduty basedata control. Each time the
 * picker opens, the handler reads the current orgduty from the model and adds matching filters to
 * the picker's tree and list.
 */
package kd.bos.org.duty;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * orgduty relation import plugin, filter the orgduty F7 by the group of the selected orgduty
 *
 */
public class OrgDutyRelationImportPlugin extends AbstractFormPlugin {

    private final static String ORGDUTY = "orgduty";

    private final static String GROUP = "group";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when the view has an orgduty control.
        BasedataEdit orgduty = (BasedataEdit) this.getView().getControl(ORGDUTY);
        if (orgduty != null) {
            orgduty.addBeforeF7SelectListener(new BeforeF7SelectListener() {

                @Override
                public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                    beforeOrgdutyF7Select(beforeF7SelectEvent);
                }
            });
        }
    }

    public void beforeOrgdutyF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject orgduty = this.getModel().getDataEntity().getDynamicObject(ORGDUTY);
        // With no orgduty chosen yet, or one that has no group, the picker opens unfiltered.
        if (orgduty != null) {
            DynamicObject group = orgduty.getDynamicObject(GROUP);
            if (group != null) {
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The tree is limited to the single group node, and the list to the duties in that
                // group.
                param.getTreeFilterParameter().getQFilters().add(new QFilter("id", "=", group.getPkValue()));
                param.getListFilterParameter().getQFilters().add(new QFilter(GROUP, "=", group.getPkValue()));
            }
        }
    }
}
