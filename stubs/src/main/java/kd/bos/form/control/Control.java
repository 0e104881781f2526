// Stand-in for the kd.bos host platform: a control of a form page, known by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String id;
    private String key;
    private IFormView view;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
