// Stand-in for the kd.bos host platform: a base-data controller that narrows base-data lookups.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {

    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event);
}
