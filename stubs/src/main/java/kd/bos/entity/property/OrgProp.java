// Stand-in for the kd.bos host platform: the property of an org field, with its org relations.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.org.OrgRelationItem;

public class OrgProp extends DynamicProperty {

    private List<OrgRelationItem> orgRelation;

    public void setOrgRelation(List<OrgRelationItem> orgRelation) {
        this.orgRelation = orgRelation;
    }
}
