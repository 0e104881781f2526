// Stand-in for the kd.bos host platform: the header entity of a bill in entity metadata.
package kd.bos.metadata.entity;

import kd.bos.entity.BillEntityType;

public class BillEntity extends EntityItem<BillEntityType> {
}
