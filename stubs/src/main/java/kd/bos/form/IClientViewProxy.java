// Stand-in for the kd.bos host platform: queue of actions sent to the client of a page.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
