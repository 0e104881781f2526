// Stand-in for the kd.bos host platform: listener polled while a progress bar runs.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
