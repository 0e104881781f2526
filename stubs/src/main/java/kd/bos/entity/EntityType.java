// Stand-in for the kd.bos host platform: the runtime type of an entity (its DynamicObjectType).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
}
