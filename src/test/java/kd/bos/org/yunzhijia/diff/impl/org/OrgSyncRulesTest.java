/*
 * Builds a directory tree and matching system orgs, runs the difference check through
 * YzjSyncTestData.start, and reads back the report rows and the saved orgs. The private start
 * helper builds the scene shared by the first two tests. It also stores the ids of four system
 * orgs and one directory department in fields that the second test reads afterwards, so those
 * fields hold values only after start has run. The third test builds its own smaller scene of two
 * children that move under an unchanged parent.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.org.OrgTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTestData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.service.YzjDirectory;

/**
 * The org difference kinds (add, move, rename, freeze, unfreeze, manual) and how compare-and-sync applies them.
 */
class OrgSyncRulesTest {

    /**
     * Id of the system root org; erpOrg parents every org here under it, and linkedRoot loads the
     * same id to link it to the directory root.
     */
    private static final long ROOT = 100000L;

    @BeforeEach
    void reset() {
        // Resets the database before each test so rows saved by one test are not seen by the next.
        StandInDatabase.reset();
    }

    /**
     * Ids filled by start: sales is the system 销售部 linked to the directory 市场部, testOrg the 测试组
     * still under the root, finance the frozen unlinked 财务部, office the 行政部 linked to a gone
     * department; yzjFinance is the directory id of 财务部.
     */
    private long sales;
    private long testOrg;
    private long finance;
    private long office;
    private String yzjFinance;

    @Test
    void eachOrgDifferenceIsReported() {
        // Each row reads syncobject:op:property:status, and an empty property leaves '::', as in
        // 后勤部:freeze::3. Rows are sorted by syncobject and then operation, so they do not follow
        // setup order. The rename is filed under the system name 销售部, not the directory name 市场部.
        // Only the invalid 质量_部 and the unlinked 后勤部 are at status 3; the other five stay at 0
        // with autoSync off.
        assertEquals("", start(false));
        assertEquals("后勤部:freeze::3,测试组:move:yzjparentorgid:0,研发部:add::0,行政部:freeze::0,"
                + "财务部:unfreeze:yzjorgid:0,"
                + "质量_部:manual:name:3,销售部:edit:name:0,", YzjSyncTestData.reports(new QFilter("datatype", "=", "org"),
                "syncobject,entryentity.operation op,entryentity.property property,status",
                "syncobject,entryentity.operation"));
    }

    @Test
    void compareAndSyncAppliesTheOrgDifferences() {
        // With autoSync on, the same scene is applied: the rename, the move of 测试组 under 销售部, the
        // unfreeze that also writes the directory id into both the structure row and the org, and
        // the freeze of 行政部.
        assertEquals("", start(true));
        assertEquals("市场部", name(sales));
        assertEquals(sales, structure(testOrg).getLong("parent"));
        assertEquals(false, structure(finance).getBoolean("isfreeze"));
        assertEquals(yzjFinance + "|" + yzjFinance, structure(finance).getString("yzjorgid") + "|"
                + structure(finance).getString("fyzjorgid"));
        assertEquals(true, structure(office).getBoolean("isfreeze"));
        // The applied freeze and unfreeze go from status 0 to 1, while 后勤部 keeps its 3.
        assertEquals("后勤部:3,行政部:1,财务部:1,", YzjSyncTestData.reports(new QFilter("entryentity.operation", "in",
                java.util.Arrays.asList("freeze", "unfreeze")), "syncobject,status", "syncobject"));
        // islatest selects the task row flagged as the latest one, whose counters are checked.
        DynamicObject task = QueryServiceHelper.queryOne("bos_yzj_synctask", "synccount,unsynccount",
                new QFilter[] {new QFilter("islatest", "=", Boolean.TRUE)});
        assertEquals("5|0", task.getInt("synccount") + "|" + task.getInt("unsynccount"));
    }

    @Test
    void twoOrgsMovedUnderOneUnchangedParentBothMove() {
        // 市场部 is linked to the same root on both sides, so it yields no difference of its own;
        // only its two children, which the system still holds under the root, have to move.
        String root = YzjSyncTestData.linkedRoot();
        String market = YzjDirectory.addDepartment(root, "市场部", 1);
        YzjSyncTestData.yzjUser("openId", "open-zs", "name", "张三", "phone", "13800000001", "orgId", market);
        String test = YzjDirectory.addDepartment(market, "测试组", 2);
        String dev = YzjDirectory.addDepartment(market, "开发组", 3);
        long marketOrg = erpOrg("市场部", market, root, false);
        long testGroup = erpOrg("测试组", test, root, false);
        long devOrg = erpOrg("开发组", dev, root, false);

        // The report holds just the two moves, each at status 1, and both orgs end under 市场部, so
        // applying one move does not drop the other.
        assertEquals("", YzjSyncTestData.start(1, true));
        assertEquals("开发组:move:1,测试组:move:1,", YzjSyncTestData.reports(new QFilter("datatype", "=", "org"),
                "syncobject,entryentity.operation op,status", "syncobject"));
        assertEquals(marketOrg, structure(testGroup).getLong("parent"));
        assertEquals(marketOrg, structure(devOrg).getLong("parent"));
    }

    // Directory 集团 > 研发部 (new), 市场部 (system 销售部) > 测试组 (system: under the root), 财务部 (system: frozen,
    // not linked), 质量_部 (invalid name); the system's 行政部 is linked to a department that is gone, 后勤部 to none.
    private String start(boolean autoSync) {
        // The directory user is placed in 研发部, a department the system does not have yet.
        String root = YzjSyncTestData.linkedRoot();
        String dev = YzjDirectory.addDepartment(root, "研发部", 1);
        // The user step needs a directory user.
        YzjSyncTestData.yzjUser("openId", "open-zs", "name", "张三", "phone", "13800000001", "orgId", dev);
        String market = YzjDirectory.addDepartment(root, "市场部", 2);
        String test = YzjDirectory.addDepartment(market, "测试组", 3);
        yzjFinance = YzjDirectory.addDepartment(root, "财务部", 4);
        YzjDirectory.addDepartment(root, "质量_部", 5);
        sales = erpOrg("销售部", market, root, false);
        testOrg = erpOrg("测试组", test, root, false);
        finance = erpOrg("财务部", null, null, true);
        office = erpOrg("行政部", "5e-gone", root, false);
        erpOrg("后勤部", null, null, false);
        return YzjSyncTestData.start(1, autoSync);
    }

    private static String name(long orgId) {
        return QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {new QFilter("id", "=", orgId)})
                .getString("name");
    }

    /**
     * Reads the org's row in view 1, the view erpOrg writes, and takes the org's own fyzjorgid
     * through the org.fyzjorgid alias, so one query answers both ids.
     */
    private static DynamicObject structure(long orgId) {
        return QueryServiceHelper.queryOne("bos_org_structure", "parent,isfreeze,yzjorgid,org.fyzjorgid fyzjorgid",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("view", "=", 1L)});
    }

    // An org under the root in view 01 with its Yunzhijia ids, by direct save.
    private static long erpOrg(String name, String yzjId, String yzjParentId, boolean frozen) {
        // Number and name are both the plain name, and the structure row gets level 2 and
        // longnumber root!name, one step under the root; the returned primary key is filled in by
        // the save.
        DynamicObject org = OrgTestData.set(BusinessDataServiceHelper.newDynamicObject("bos_org"), "fyzjorgid", yzjId,
                "number", name, "name", name, "parent", ROOT);
        OrgTestData.set(org.getDynamicObjectCollection("structure").addNew(), "view", 1L, "viewparent", ROOT,
                "level", 2, "longnumber", "root!" + name, "fullname", "集团_" + name, "isfreeze", frozen,
                "yzjorgid", yzjId, "yzjparentorgid", yzjParentId);
        SaveServiceHelper.save(new DynamicObject[] {org});
        return (Long) org.getPkValue();
    }
}
