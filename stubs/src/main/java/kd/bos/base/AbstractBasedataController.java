// Stand-in for the kd.bos host platform: base of a base-data controller; adds no filter by default.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController implements IBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
