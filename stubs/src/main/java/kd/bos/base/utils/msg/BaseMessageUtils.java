// Stand-in for the kd.bos host platform: message helpers of base-data forms.
package kd.bos.base.utils.msg;

import kd.bos.form.IFormView;

public class BaseMessageUtils {

    // Runs the action while the form shows its loading mask (the stand-in has no mask to show).
    public static void showLoading(IFormView view, Runnable action) {
        action.run();
    }
}
