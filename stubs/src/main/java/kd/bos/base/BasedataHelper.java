// Stand-in for the kd.bos host platform: creates the base-data controllers named by an entity type.
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;

public class BasedataHelper {

    // One new instance per class name, in order.
    public static List<IBasedataController> createPlugin(List<String> classNames) {
        List<IBasedataController> controllers = new ArrayList<>();
        if (classNames == null) {
            return controllers;
        }
        for (String className : classNames) {
            controllers.add((IBasedataController) TypesContainer.createInstance(className));
        }
        return controllers;
    }
}
