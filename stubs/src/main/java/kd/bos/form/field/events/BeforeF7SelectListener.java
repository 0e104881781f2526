// Stand-in for the kd.bos host platform: listener of lookup (F7) fields.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
