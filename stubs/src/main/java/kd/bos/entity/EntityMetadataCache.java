// Stand-in for the kd.bos host platform: entity types by entity number, read from the metadata.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
