// Stand-in for the kd.bos host platform: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Save
}
