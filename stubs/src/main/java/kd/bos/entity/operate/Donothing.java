// Stand-in for the kd.bos host platform: an operation with no built-in action, run from a form or list.
package kd.bos.entity.operate;

public class Donothing extends DefaultEntityOperate {
}
