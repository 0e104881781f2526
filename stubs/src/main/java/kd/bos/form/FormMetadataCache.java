// Stand-in for the kd.bos host platform: form configurations read from the form metadata.
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public static FormConfig getListFormConfig(String billFormId) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }
}
