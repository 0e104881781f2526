// Stand-in for the kd.bos host platform: the direction of an org relation ("fromorg"/"toorg") and its display text.
package kd.bos.entity.property.org;

public class OrgRelationItemDirect {

    private String index;
    private String display;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }
}
