// Stand-in for the kd.bos host platform: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK,
    OKCancel,
    YesNo
}
