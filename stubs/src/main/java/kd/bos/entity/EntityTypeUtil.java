// Stand-in for the kd.bos host platform: builds the filter-grid columns of an entity type.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }
}
