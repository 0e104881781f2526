// Stand-in for the kd.bos host platform: an element of form or entity metadata (id, key, name).
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {

    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
