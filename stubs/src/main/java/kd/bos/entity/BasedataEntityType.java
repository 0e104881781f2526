// Stand-in for the kd.bos host platform: the runtime type of a base-data entity, with its controllers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class BasedataEntityType extends BillEntityType {

    // Class names of the base-data controllers bound to the entity.
    private final List<String> basedataControllersProp = new ArrayList<>();

    public List<String> getBasedataControllersProp() {
        return basedataControllersProp;
    }
}
