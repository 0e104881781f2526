// Stand-in for the kd.bos host platform: one org relation of an org field (type, direction, related field).
package kd.bos.entity.property.org;

import java.util.HashMap;
import java.util.Map;

public class OrgRelationItem {

    private OrgRelationItemType type;
    private OrgRelationItemDirect direct;
    private OrgRelationItemOrg org;

    public OrgRelationItemType getType() {
        return type;
    }

    public void setType(OrgRelationItemType type) {
        this.type = type;
    }

    public OrgRelationItemDirect getDirect() {
        return direct;
    }

    public void setDirect(OrgRelationItemDirect direct) {
        this.direct = direct;
    }

    public OrgRelationItemOrg getOrg() {
        return org;
    }

    public void setOrg(OrgRelationItemOrg org) {
        this.org = org;
    }

    // The relation as the org filter reads it: number, directtype, fromtype, totype (mutable).
    public Map<String, Object> toValidMap() {
        Map<String, Object> map = new HashMap<>(8);
        if (type != null) {
            map.put("number", type.getNumber());
            map.put("fromtype", type.getFromtype());
            map.put("totype", type.getTotype());
        }
        if (direct != null) {
            map.put("directtype", direct.getIndex());
        }
        return map;
    }
}
