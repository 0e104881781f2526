/*
 * Drives the bos_yzj_synctask list through StandInHost in three scenarios: a manual sync started
 * from the toolbar, the history of reports, and the delete of a task. Each test resets
 * StandInDatabase, seeds rows with the YzjScreensFixture helpers (directory, tasks, reports,
 * backed-up orgs and users) and opens the list. It then clicks, answers confirms and reads the
 * forms the list has shown, by their index in the order they were shown. The sync test waits for
 * the one-off thread pool tasks before it polls the progress form.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.backupOrg;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.backupUser;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.directoryWithNewDepartment;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.openList;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.report;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/** The task list and its delete, as the host opens the bos_yzj_synctask list. */
class YzjSyncTaskListPluginTest {

    @BeforeEach
    void reset() {
        // Each test seeds its own tasks and reports, so clearing the database first keeps one
        // test's rows out of the row counts another asserts (one task in the sync test, two
        // reports in the history test).
        StandInDatabase.reset();
    }

    @Test
    void checkAndYesMakesATaskWhoseReportsOpenFromTheList() throws InterruptedException {
        // Seeds a directory with the department 研发部; it appears among the reports asserted below,
        // together with the user 张三.
        directoryWithNewDepartment("研发部");
        ListView list = openList("bos_yzj_synctask");
        list.itemClick("btn_report");
        // The button does not start the sync at once: it first shows a confirm whose callback id
        // is btn_report.
        assertEquals("btn_report", list.getConfirms().get(0).getCallBackId());
        list.answerConfirm(MessageBoxResult.Yes);
        // The sync runs as a one-off task on ThreadPools, so waiting for it here lets the poll
        // below see the finished run rather than a running one.
        ThreadPools.awaitOnceTasks();
        // The progress form is the first form the list shows, and pollProgress refreshes it before
        // its success element is checked.
        BaseView progress = (BaseView) list.getShownForms().get(0);
        progress.pollProgress();
        assertEquals(Boolean.TRUE, progress.getVisible("success"));
        progress.close();

        // Passing the messages as the assertion text shows any error the list reported if the
        // check fails.
        assertTrue(list.getMessages().isEmpty(), list.getMessages().toString());
        assertEquals(1, list.getListRows().size());
        assertTrue(list.getListRows().get(0).getString("name").startsWith("Manual-"));
        // The double click opens the report list as the second shown form, after the progress
        // form, with the row's task id as custom parameter task.
        list.listRowDoubleClick(0);
        ListView reports = (ListView) list.getShownForms().get(1);
        assertEquals(list.getListRows().get(0).get("id"), reports.getFormShowParameter().getCustomParam("task"));
        assertEquals(new HashSet<>(Arrays.asList("研发部", "张三")), reports.getListRows().stream()
                .map(r -> r.getString("syncobject")).collect(Collectors.toSet()));
    }

    @Test
    void historyListsTheReportsOfAllTasksInOneTab() {
        // Seeds two tasks with one report each, so the history, which spans tasks, must show both.
        report(task("Manual-1", false, new Date()), "org", "1", "add", "name", "Y-1", "");
        report(task("Manual-2", true, new Date()), "org", "0", "add", "name", "Y-2", "");
        ListView list = openList("bos_yzj_synctask");
        // The second click must not open another form, since exactly one shown form is asserted
        // below.
        list.itemClick("btn_search");
        list.itemClick("btn_search");

        assertEquals(1, list.getShownForms().size());
        ListView history = (ListView) list.getShownForms().get(0);
        // The history page id is the list's page id, the report entity and the button key joined
        // with |, so both clicks address the same page.
        assertEquals(list.getPageId() + "|bos_yzj_syncreport|btn_search", history.getPageId());
        assertEquals(2, history.getListRows().size());
        // Each button key doubles as the assertion message, which names the button that is still
        // visible if the check fails.
        for (String button : new String[] {"btn_sync", "btn_all", "btn_org"}) {
            assertEquals(Boolean.FALSE, history.getVisible(button), button);
        }
    }

    @Test
    void deleteRemovesTheSelectedTaskWithItsReportsAndBackups() {
        // kept has no reports or backups and must be the only row left after the delete.
        long kept = task("Manual-1", false, new Date());
        long task = task("Manual-2", true, new Date());
        report(task, "org", "0", "add", "name", "Y-R", "");
        // Seeds a backed-up org of the task to delete with one backed-up user under it; the org's
        // structure rows are checked below by org id.
        long org = backupOrg(task, "cloud-hub", "Root", 0, "R", true);
        backupUser(task, "cloud-hub", "u", "1", org);
        ListView list = openList("bos_yzj_synctask");
        // The row order is not fixed, so the row whose id equals the task to delete is the one
        // selected.
        list.selectRows(list.getListRows().get(0).getLong("id") == task ? 0 : 1);

        assertTrue(list.invokeOperation("delete").isSuccess());
        assertEquals(1, list.getListRows().size());
        assertEquals(kept, list.getListRows().get(0).getLong("id"));
        // Every row that points to the deleted task by its task field, in reports, org backups and
        // user backups, must be gone.
        for (String entity : new String[] {"bos_yzj_syncreport", "bos_yzj_org", "bos_yzj_user"}) {
            assertFalse(QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("task", "=", task)}), entity);
        }
        // Structure rows refer to the backed-up org, not to the task, so they are checked through
        // the org id.
        assertFalse(QueryServiceHelper.exists("bos_yzj_orgstructure", new QFilter[] {new QFilter("org", "=", org)}));
    }
}
