/*
 * Drives three screens that read saved task data and the task cache: the progress form, the
 * browser of a task's backup departments and users, and the side-by-side comparison of one report.
 * Backups are saved with YzjScreensFixture and tagged by backuptype. The browser lists only
 * cloud-hub users, and the comparison gives each type its own grid. The report list opens the
 * browser and the comparison, and both are then read from its shown forms.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.backupOrg;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.backupUser;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.openReports;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.report;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The progress form, the backup org browser and the comparison of one report, as the host opens them. */
class YzjSyncBackupScreensTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void progressFollowsTheTaskProgressUntilItEnds() {
        // Progress is started in the cache before the form opens, and the form shows it as running
        // right after opening.
        YzjSyncCache.startTaskProgress();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_yzj_syncprogress");
        BaseView progress = StandInHost.openForm(parameter);
        ProgressBar bar = progress.getControl("progressbarap");
        assertTrue(bar.isStarted());
        assertEquals(Boolean.TRUE, progress.getVisible("running"));
        assertEquals("开始执行云之家差异对比，请稍等。", progress.<Label>getControl("progressdetail").getText());

        YzjSyncCache.finishTaskProgress();
        // The finish reaches the form through pollProgress, after which the bar stops at 100 and
        // the success panel replaces the running one.
        progress.pollProgress();
        assertFalse(bar.isStarted());
        assertEquals(100, bar.getPercent());
        assertEquals("100%", progress.<Label>getControl("progresspercent").getText());
        assertEquals(Boolean.TRUE, progress.getVisible("success"));
        assertEquals(Boolean.FALSE, progress.getVisible("running"));
    }

    @Test
    void backupBrowserListsTheTaskUsersUnderTheBackupDepartments() {
        long task = task("Manual-1", true, new Date());
        // Root has parent 0 and longnumber R; Dept sits under it as R!D and is a leaf, so their
        // directory ids become Y-R and Y-R!D.
        long root = backupOrg(task, "cloud-hub", "Root", 0, "R", false);
        long dept = backupOrg(task, "cloud-hub", "Dept", root, "R!D", true);
        backupUser(task, "cloud-hub", "inDept", "1", dept);
        backupUser(task, "cloud-hub", "noDept", "1", 0);
        // older is a before backup in the same department and must not show up; partner has
        // usertype 3 and no department.
        backupUser(task, "before", "older", "1", dept);
        backupUser(task, "cloud-hub", "partner", "3", 0);
        ListView reports = openReports(task, true, "Manual-1");
        reports.itemClick("btn_org");
        ListView refer = (ListView) reports.getShownForms().get(0);
        assertEquals("Root", refer.getTreeModel().getRoot().getText());
        // At first only the root node is shown and no user rows are listed until a node is picked.
        assertEquals(Arrays.asList(), names(refer));

        refer.expandTreeNode("treeview", "", String.valueOf(root));
        // Expanding the root adds the real department plus two fixed nodes: noOrg for users
        // without a department and outOrg for partners. partner lands under 合作伙伴 rather than
        // 未分配部门, though it has no department either.
        assertEquals(Arrays.asList("Dept", "未分配部门", "合作伙伴"), refer.getTreeModel().getRoot().getChildren()
                .stream().map(TreeNode::getText).collect(Collectors.toList()));
        refer.treeNodeClick("treeview", String.valueOf(root), String.valueOf(dept));
        assertEquals(Arrays.asList("inDept"), names(refer));
        refer.treeNodeClick("treeview", String.valueOf(root), "noOrg");
        assertEquals(Arrays.asList("noDept"), names(refer));
        refer.treeNodeClick("treeview", String.valueOf(root), "outOrg");
        assertEquals(Arrays.asList("partner"), names(refer));
        refer.treeNodeClick("treeview", "", String.valueOf(root));
        // With include-children on, the root lists the users of its departments, which is only
        // inDept: noDept and partner hang under the fixed nodes, and older is a before backup.
        refer.getModel().setValue("chkincludechild", true);
        assertEquals(Arrays.asList("inDept"), names(refer));
    }

    /**
     * Names of the list's current rows, in the order the list returns them.
     */
    private static List<String> names(ListView list) {
        return list.getListRows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    @Test
    void comparisonShowsTheBackupsAndTheCurrentOrgSideBySide() {
        long task = task("Manual-1", true, new Date());
        // Three backups of the same root, one per type, with 旧集团 as the before name so the grids
        // differ.
        backupOrg(task, "cloud-hub", "集团", 0, "R", true);
        backupOrg(task, "before", "旧集团", 0, "R", true);
        backupOrg(task, "after", "集团", 0, "R", true);
        // Giving this structure row the id Y-R, which backupOrg derives from longnumber R, lets
        // the current side find the same department as the backups.
        DynamicObject current = BusinessDataServiceHelper.loadSingle(100001L, "bos_org_structure");
        current.set("yzjorgid", "Y-R");
        SaveServiceHelper.save(new DynamicObject[] {current});
        report(task, "org", "1", "edit", "name", "Y-R", "100000");

        ListView reports = openReports(task, true, "Manual-1");
        reports.billListHyperLinkClick(0, "syncobject");
        BaseView compare = (BaseView) reports.getShownForms().get(0);
        // Row 4 is the org name: the before backup shows 旧集团 and the other three sides 集团; on the
        // current side, row 1 holds the system org id and row 6 its status.
        assertEquals("组织名称", compare.getModel().getValue("name_cloud-hub", 4));
        assertEquals("集团", compare.getModel().getValue("value_cloud-hub", 4));
        assertEquals("旧集团", compare.getModel().getValue("value_before", 4));
        assertEquals("集团", compare.getModel().getValue("value_after", 4));
        assertEquals("集团", compare.getModel().getValue("value_current", 4));
        assertEquals("100000", compare.getModel().getValue("value_current", 1));
        assertEquals("可用", compare.getModel().getValue("value_current", 6));
        // Every grid lays out the same seven rows, so index 4 is the name row on each side and is
        // the one expected to carry the highlight color.
        for (String grid : new String[] {"cloud-hub", "before", "after", "current"}) {
            assertEquals(7, compare.getModel().getEntryRowCount(grid), grid);
            assertEquals("#FFB5B5", compare.<EntryGrid>getControl(grid).getRowBackcolor(4), grid);
        }
    }
}
