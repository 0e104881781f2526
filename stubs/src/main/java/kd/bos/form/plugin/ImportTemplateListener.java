// Stand-in for the kd.bos host platform: listener of import template downloads.
package kd.bos.form.plugin;

public interface ImportTemplateListener {
    void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt);
}
