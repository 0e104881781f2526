// Stand-in for the kd.bos host platform: visibility flags of a list column (0 = hidden).
package kd.bos.form;

public enum ListVisible {
    NOT(0);

    private final int visible;

    ListVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }
}
