/*
 * Fills the import template's drop-down lists before download. Pattern numbers come from enabled
 * records of bos_org_pattern. View numbers come from bos_org_viewschema rows that are enabled and
 * base-maintained and whose business is visible and base-maintained. Subclasses can override
 * getViewNumbers to narrow the view list.
 */
package kd.bos.org.opplugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgImportTemplatePlugin implements ImportTemplateListener {
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        // The keys are the template column names these values apply to.
        evt.getBaseDataDropDownValues().put("orgpattern", getOrgPatternNumbers());
        evt.getBaseDataDropDownValues().put("view", getViewNumbers());
    }

    private List<String> getOrgPatternNumbers() {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = {filter};
        return getNumbers("bos_org_pattern", filters);
    }

    protected List<String> getViewNumbers() {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        // All four conditions are joined with and, so a view must pass each one.
        filter = filter.and(new QFilter("basemaintain", "=", Boolean.TRUE));
        // 只能选择可见的业务
        filter = filter.and(new QFilter("treetypeid.visiable", "=", Boolean.TRUE));
        // 只能选择基础维护的业务
        filter = filter.and(new QFilter("treetypeid.basemaintain", "=", Boolean.TRUE));
        QFilter[] filters = {filter};
        return getNumbers("bos_org_viewschema", filters);
    }

    private List<String> getNumbers(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(entity, "number", filters, "number");
        // No matching records gives an empty list, not null.
        if (CollectionUtils.isEmpty(objMap)) {
            return new ArrayList<>(0);
        }

        List<String> numbers = new ArrayList<>(objMap.size());
        // The list keeps the map's iteration order and holds one number per loaded record.
        for (Map.Entry<Object, DynamicObject> obj : objMap.entrySet()) {
            numbers.add(obj.getValue().getString("number"));
        }
        return numbers;
    }
}
