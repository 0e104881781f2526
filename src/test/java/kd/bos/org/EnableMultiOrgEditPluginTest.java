/*
 * Drives the bos_enablemultorg form through the test host. Clicking save is refused first because
 * the checkbox is not ticked, and then the licence check shows an error without any confirm. The
 * test therefore calls the plugin's confirm callback directly to run the enabling path. That path
 * is checked through the stored org manage mode, the operation logs and the re-login confirm,
 * whose Yes answer opens a URL and writes a second log. Reopening the form afterwards shows the
 * checkbox disabled and the save button hidden.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Enabling multi-org on bos_enablemultorg; the licence check refuses, the rest is run behind it. */
class EnableMultiOrgEditPluginTest {

    @BeforeEach
    void reset() {
        // The database and the log list are reset so that the log checks below, which read by
        // index, see only this test's entries.
        StandInDatabase.reset();
        LogServiceHelper.getLogs().clear();
    }

    /**
     * Opens a new form instance; it is called again at the end to see the state that enabling left
     * behind.
     */
    private static BaseView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_enablemultorg");
        return StandInHost.openForm(parameter);
    }

    @Test
    void enablingMultiOrgSavesModeThreeLogsAndAsksToLogInAgain() {
        BaseView view = open();
        assertEquals(Boolean.TRUE, view.getEnable("enablemultorg"));
        assertEquals(Boolean.TRUE, view.getVisible("btsave"));
        assertTrue(view.getModel().getValue("description").toString().contains("单法人多工厂独立核算的企业"));

        view.itemClick("btsave");
        assertEquals("请先启用多组织，再点击完成操作。", view.getMessages().get(0).getText());

        view.getModel().setValue("enablemultorg", true);
        view.itemClick("btsave");
        // The message is read at index 1 because index 0 holds the prompt from the earlier click
        // without the checkbox.
        assertEquals("error", view.getMessages().get(1).getKind());
        assertEquals("No licence for group PRO_MAS.", view.getMessages().get(1).getText());
        assertTrue(view.getConfirms().isEmpty());

        // behind the licence check: the user answers Yes to the warning
        view.getPlugins().get(0).confirmCallBack(new MessageBoxClosedEvent(view, "comfirm", MessageBoxResult.Yes));
        // The app "15" parameters are read at the parameter root org, and mode 3 is checked twice:
        // once as the stored text "3" and once as the int that OrgUnitServiceHelper returns.
        long paramRoot = ((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class))
                .getParamRootOrgId();
        assertEquals("3", SystemParamServiceHelper.loadAppParameter("15", paramRoot).get("orgmanagemode"));
        assertEquals(3, OrgUnitServiceHelper.getOrgmanageMode());
        List<AppLogInfo> logs = LogServiceHelper.getLogs();
        assertEquals("成功启用多组织。", logs.get(0).getOpDescription());
        assertEquals("bos_enablemultorg", logs.get(0).getBizObjID());
        assertEquals("启用多组织需要重新登录才能生效。", view.getConfirms().get(0).getMessage());

        // Answering Yes to the re-login confirm produces an openUrl client action, and the first
        // element of that action names it.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("openUrl", view.getClientActions().get(0)[0]);
        assertEquals("bos_user", logs.get(1).getBizObjID());

        // A form opened after enabling must show the switch locked and the save button hidden.
        BaseView again = open();
        assertEquals(Boolean.FALSE, again.getEnable("enablemultorg"));
        assertEquals(Boolean.FALSE, again.getVisible("btsave"));
    }
}
