// Stand-in for the kd.bos host platform: the host's implementation of a form page.
package kd.bos.mvc.base;

import kd.bos.form.IFormView;

public abstract class BaseView implements IFormView {
}
