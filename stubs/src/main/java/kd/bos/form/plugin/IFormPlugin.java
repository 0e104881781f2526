// Stand-in for the kd.bos host platform: a form plugin, as named by close and confirm callbacks.
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void closedCallBack(ClosedCallBackEvent evt);

    void confirmCallBack(MessageBoxClosedEvent evt);
}
