// Stand-in for the kd.bos host platform: an operation run on a form page.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
