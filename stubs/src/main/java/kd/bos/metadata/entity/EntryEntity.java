// Stand-in for the kd.bos host platform: an entry entity in entity metadata.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryEntity extends EntityItem<DynamicObjectType> {
}
