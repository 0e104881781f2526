// Stand-in for the kd.bos host platform: an import template is being built; listeners fill its drop-downs.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeDownloadImportTemplateEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<String>> baseDataDropDownValues = new HashMap<>();

    public BeforeDownloadImportTemplateEvent(Object source) {
        super(source);
    }

    public Map<String, List<String>> getBaseDataDropDownValues() {
        return baseDataDropDownValues;
    }
}
