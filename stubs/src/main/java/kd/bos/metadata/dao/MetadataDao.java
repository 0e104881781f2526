// Stand-in for the kd.bos host platform: reads runtime metadata by id, from the metadata.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.MetaFiles;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.OrgField;

public class MetadataDao {

    // The entity metadata of the entity number: its header, its entries and its org fields (references to
    // bos_org), each item's id and key being its name; null when the project has no such entity.
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        // The category is ignored and id is read as the entity number, unlike the platform's
        // method, which takes a metadata id.
        JSONObject meta = MetaFiles.read(id);
        if (meta == null || meta.getJSONArray("properties") == null) {
            return null;
        }
        EntityMetadata entityMeta = new EntityMetadata();
        addItem(entityMeta, new BillEntity(), id, meta.getString("name"), null);
        addItems(entityMeta, id, meta.getJSONArray("properties"));
        return entityMeta;
    }

    // An org field's relation items are the "orgRelation" array of its property, each in the form of OrgRelationItem
    // ({"type": {"number", "fromtype", "totype"}, "direct": {"index", "display"}, "org": {"id"}}).
    private static void addItems(EntityMetadata entityMeta, String parentId, JSONArray properties) {
        for (int i = 0; i < properties.size(); i++) {
            JSONObject spec = properties.getJSONObject(i);
            String type = spec.getString("type");
            String name = spec.getString("name");
            if ("entry".equals(type) || "subentry".equals(type)) {
                addItem(entityMeta, "entry".equals(type) ? new EntryEntity() : new SubEntryEntity(), name, name, parentId);
                addItems(entityMeta, name, spec.getJSONArray("properties"));
            } else if ("ref".equals(type) && "bos_org".equals(spec.getString("refEntity"))) {
                OrgField field = new OrgField();
                JSONArray relations = spec.getJSONArray("orgRelation");
                for (int j = 0; relations != null && j < relations.size(); j++) {
                    field.getOrgRelation().add(relations.getJSONObject(j).toJavaObject(OrgRelationItem.class));
                }
                addItem(entityMeta, field, name, name, parentId);
            }
        }
    }

    private static void addItem(EntityMetadata entityMeta, EntityItem<?> item, String id, String name, String parentId) {
        item.setId(id);
        item.setKey(id);
        item.setName(new LocaleString(name));
        item.setParentId(parentId);
        entityMeta.getItems().add(item);
    }
}
