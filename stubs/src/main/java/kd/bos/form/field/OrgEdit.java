// Stand-in for the kd.bos host platform: the editor of an org field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
