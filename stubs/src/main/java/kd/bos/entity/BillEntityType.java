// Stand-in for the kd.bos host platform: the runtime type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
}
