// Stand-in for the kd.bos host platform: a container split in panels that can be hidden.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer extends Control {
    private final Map<SplitDirection, Boolean> hiddenPanels = new EnumMap<>(SplitDirection.class);

    public void hidePanel(SplitDirection direction, boolean hide) {
        hiddenPanels.put(direction, hide);
    }
}
