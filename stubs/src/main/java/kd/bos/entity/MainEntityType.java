// Stand-in for the kd.bos host platform: the runtime type of a main entity (bill or base data).
package kd.bos.entity;

public class MainEntityType extends EntityType {
}
