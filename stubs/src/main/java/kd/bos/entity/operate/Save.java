// Stand-in for the kd.bos host platform: the save operation run from a form or list.
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
