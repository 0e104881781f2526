// Stand-in for the kd.bos host platform: an org field in entity metadata, with its org relations.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.metadata.entity.EntityItem;

public class OrgField extends EntityItem<OrgProp> {

    private final List<OrgRelationItem> orgRelation = new ArrayList<>();

    public List<OrgRelationItem> getOrgRelation() {
        return orgRelation;
    }
}
