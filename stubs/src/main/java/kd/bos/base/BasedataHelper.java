// Stand-in for the kd.bos host platform: creates the base-data controllers named by an entity type.
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

public class BasedataHelper {

    // One new instance per class name, in order.
    public static List<IBasedataController> createPlugin(List<String> classNames) {
        List<IBasedataController> controllers = new ArrayList<>();
        if (classNames == null) {
            return controllers;
        }
        for (String className : classNames) {
            try {
                controllers.add((IBasedataController) Class.forName(className).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create base-data controller " + className, e);
            }
        }
        return controllers;
    }
}
