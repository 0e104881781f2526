// Stand-in for the kd.bos host platform: the related org field of an org relation (element id, key, name).
package kd.bos.entity.property.org;

public class OrgRelationItemOrg {

    private String id;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
