// Stand-in for the kd.bos host platform: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}
