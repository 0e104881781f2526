// Stand-in for the kd.bos host platform: the data model of a list page.
package kd.bos.entity.datamodel;

import kd.bos.entity.EntityType;

public interface IListModel {
    EntityType getDataEntityType();
}
