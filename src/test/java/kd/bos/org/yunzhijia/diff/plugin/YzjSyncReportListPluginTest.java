/*
 * Runs a real check against a directory with one new department and one user, opens the report
 * list from the task list by double click, and syncs one chosen report. The sync is confirmed and
 * runs on the thread pool. The test waits for it before reading the report statuses and the
 * created org back from the list.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.directoryWithNewDepartment;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.yzj.config.YzjConfigServiceHelper;

/** The report list of a task: sync selected, as the task list opens it. */
class YzjSyncReportListPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void syncSelectedSyncsTheChosenReportOnly() throws InterruptedException {
        directoryWithNewDepartment("研发部");
        assertEquals("", YzjSyncTaskAction.start(YzjConfigServiceHelper.getConfig()));
        ListView tasks = openList("bos_yzj_synctask");
        tasks.listRowDoubleClick(0);
        ListView reports = (ListView) tasks.getShownForms().get(0);
        // The list holds the 研发部 and 张三 reports in an order the test does not fix, so the row to
        // select is picked by name.
        reports.selectRows("研发部".equals(reports.getListRows().get(0).getString("syncobject")) ? 0 : 1);

        reports.itemClick("btn_sync");
        assertEquals("btn_sync", reports.getConfirms().get(0).getCallBackId());
        reports.answerConfirm(MessageBoxResult.Yes);
        // The sync runs as a once task on the pool; waiting here keeps the message and status
        // checks from racing it.
        ThreadPools.awaitOnceTasks();
        assertEquals("success: M00052", reports.getMessages().get(0).toString());
        ((BaseView) reports.getShownForms().get(0)).close();

        // Only the selected 研发部 report moves to 1; 张三 stays at 0, and the org itself now exists in
        // bos_org.
        Map<String, String> statuses = statuses(reports);
        assertEquals("1", statuses.get("研发部"));
        assertEquals("0", statuses.get("张三"));
        assertTrue(QueryServiceHelper.exists("bos_org", new QFilter[] {new QFilter("name", "=", "研发部")}));
    }

    // syncobject -> status of the list's rows.
    private static Map<String, String> statuses(ListView reports) {
        Map<String, String> statuses = new HashMap<>();
        for (DynamicObject row : reports.getListRows()) {
            statuses.put(row.getString("syncobject"), row.getString("status"));
        }
        return statuses;
    }
}
