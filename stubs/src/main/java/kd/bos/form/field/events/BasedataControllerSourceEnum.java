// Stand-in for the kd.bos host platform: where a base-data controller is asked from.
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    F7
}
