/*
 * Checks the guards that stand before a sync: a sync mode of 3, a task flagged as running in the
 * cache, and an empty or already synced selection. Each guard answers with a confirm, a shown
 * progress form or a tip instead of starting work. The tests read these back from the list views.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.openList;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.openReports;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.report;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView.Confirm;
import kd.bos.mvc.list.ListView;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/** The guards of the task and report lists: sync mode, a task already running, the selection. */
class YzjSyncScreenGuardsTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void aSyncModeOtherThanTwoOffersTheParameterPageInsteadOfATask() {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        // Mode 3 is saved with setConfig, unlike YzjSyncTestData.start, which only changes the
        // config object it passes on.
        config.setSyncMode(3);
        YzjConfigServiceHelper.setConfig(config);
        ListView list = openList("bos_yzj_synctask");
        // All three buttons give the same confirm, whose Yes button leads to the parameter page;
        // Cancel closes it without showing any form.
        for (String button : new String[] {"btn_report", "btn_sync", "btn_checkopenid"}) {
            list.itemClick(button);
            Confirm confirm = list.getConfirms().get(0);
            assertEquals("btn_config_edit", confirm.getCallBackId(), button);
            assertEquals("去修改参数", confirm.getButtonNames().get(MessageBoxResult.Yes.getValue()));
            list.answerConfirm(MessageBoxResult.Cancel);
        }
        assertTrue(list.getShownForms().isEmpty());

        // Yes opens cts_sysparameter, and still no task row is written.
        list.itemClick("btn_report");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("cts_sysparameter", list.getShownForms().get(0).getEntityId());
        assertFalse(QueryServiceHelper.exists("bos_yzj_synctask", null));
    }

    @Test
    void aRunningTaskShowsItsProgressInsteadOfStartingAnother() {
        long task = task("Manual-1", true, new Date());
        report(task, "org", "0", "add", "name", "Y-1", "");
        // Marks a task as running in the cache; each action below must then open the progress form
        // and ask nothing.
        YzjSyncCache.updateTaskRunningStatus();
        ListView list = openList("bos_yzj_synctask");
        list.itemClick("btn_report");
        // The double click also opens progress instead of the report list, which gives the task
        // list two shown forms.
        list.listRowDoubleClick(0);
        ListView reports = openReports(task, true, "Manual-1");
        reports.selectRows(0);
        reports.itemClick("btn_sync");

        assertTrue(list.getConfirms().isEmpty());
        assertTrue(reports.getConfirms().isEmpty());
        assertEquals(2, list.getShownForms().size());
        list.getShownForms().forEach(f -> assertEquals("bos_yzj_syncprogress", f.getEntityId()));
        assertEquals("bos_yzj_syncprogress", reports.getShownForms().get(0).getEntityId());

        // removerunningcache clears the running flag and reports success.
        list.itemClick("removerunningcache");
        assertFalse(YzjSyncCache.isTaskRunning());
        assertEquals("success: M00052", list.getMessages().get(0).toString());
    }

    @Test
    void syncSelectedNeedsAPendingSelectedReport() {
        long task = task("Manual-1", true, new Date());
        // The report is saved at status 1, the status applied reports reach, so it is not pending.
        report(task, "org", "1", "add", "name", "Y-1", "");
        ListView reports = openReports(task, true, "Manual-1");
        // The first click has no selection and the second selects only that synced report; each
        // yields its own tip, and neither raises a confirm.
        reports.itemClick("btn_sync");
        reports.selectRows(0);
        reports.itemClick("btn_sync");

        assertEquals("[tip: M00020, tip: M00063]", reports.getMessages().toString());
        assertTrue(reports.getConfirms().isEmpty());
    }
}
