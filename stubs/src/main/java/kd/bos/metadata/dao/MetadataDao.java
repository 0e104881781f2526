// Stand-in for the kd.bos host platform: reads runtime metadata by id, from the metadata.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

public class MetadataDao {

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
