// Stand-in for the kd.bos host platform: the property of an org field (a reference to bos_org), with its org relations.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.org.OrgRelationItem;

public class OrgProp extends BasedataProp {

    private List<OrgRelationItem> orgRelation;

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
        // The metadata gives fields no caption: an org field is shown by its name.
        setDisplayName(new LocaleString(name));
    }

    public void setOrgRelation(List<OrgRelationItem> orgRelation) {
        this.orgRelation = orgRelation;
    }
}
