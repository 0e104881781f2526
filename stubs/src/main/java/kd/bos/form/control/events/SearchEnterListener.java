// Stand-in for the kd.bos host platform: listener of search boxes.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
