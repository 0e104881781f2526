package kd.bos.org.opplugin.save;

import static kd.bos.org.OrgTestData.ROOT_ID;
import static kd.bos.org.OrgTestData.load;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjDirectory;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * In sync mode 3 the org save creates, renames, moves and re-weights the Yunzhijia departments and keeps their ids
 * on the orgs; departments found by full name are adopted, claimed ones and directory failures refuse the org.
 */
class OrgSaveOpSyncYunzhijiaValidatorTest {

    private String rootDept;

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        // Sort-number sync is on, so a department's weights follow its org's sort number.
        config.setSyncMode(3);
        config.setSyncOrgSortNumberToYzj(true);
        YzjConfigServiceHelper.setConfig(config);
        // The directory root has no parent; orgs under ROOT_ID get departments under it.
        rootDept = YzjDirectory.addDepartment(null, "集团", 0);
    }

    @Test
    void saveCreatesRenamesMovesAndReweightsDepartments() {
        DynamicObject sales = newOrg("sales", "销售", ROOT_ID, 1L);
        DynamicObject east = newOrg("east", "华东", sales, 1L);
        assertTrue(save(sales, east).isSuccess());
        Map<String, Map<String, Object>> departments = departments();
        String salesDept = load(sales).getString("fyzjorgid");
        // The field name is used as it stands; it reads "1" once the department has been made.
        assertEquals("1", load(sales).getString("fyzjimorted"));
        assertEquals("销售", departments.get(salesDept).get("department"));
        assertEquals(rootDept, departments.get(salesDept).get("parentId"));
        assertEquals(row(sales, 1L).getString("sortnumber"), departments.get(salesDept).get("weights"));
        String eastDept = load(east).getString("fyzjorgid");
        // A department's name is its path below the root, joined by one backslash (written "\\" in
        // Java).
        assertEquals("销售\\华东", departments.get(eastDept).get("department"));

        DynamicObject renamed = load(sales);
        renamed.set("name", "销售部");
        assertTrue(save(renamed).isSuccess());
        assertEquals(salesDept, load(sales).getString("fyzjorgid"));
        // A rename keeps the department id and renames the child's path with it.
        assertEquals("销售部\\华东", departments().get(eastDept).get("department"));
        // Still three departments, the root, sales and east: a rename creates none.
        assertEquals(3, departments().size());

        // Moved under another parent, the department follows it in the directory.
        DynamicObject dev = newOrg("dev", "研发", ROOT_ID, 1L);
        assertTrue(save(dev).isSuccess());
        DynamicObject moved = load(east);
        // The only structure row is the view-1 row.
        moved.getDynamicObjectCollection("structure").get(0).set("viewparent", dev.getPkValue());
        assertTrue(save(moved).isSuccess());
        assertEquals(load(dev).getString("fyzjorgid"), departments().get(eastDept).get("parentId"));
        // The new parent department id is also kept on the org's structure row.
        assertEquals(load(dev).getString("fyzjorgid"), row(east, 1L).getString("yzjparentorgid"));
    }

    @Test
    void foundClaimedAndFailingDepartments() {
        // A department at the org's full name is adopted, not created again.
        String found = YzjDirectory.addDepartment(rootDept, "研发", 5);
        DynamicObject dev = newOrg("dev", "研发", ROOT_ID, 1L);
        assertTrue(save(dev).isSuccess());
        assertEquals(found, load(dev).getString("fyzjorgid"));
        // Only the root and the found department: none was created for dev.
        assertEquals(2, departments().size());

        // A department renamed in Yunzhijia still belongs to its org: a new org at its new full name is refused.
        YzjOrgParam rename = new YzjOrgParam();
        rename.setYzjOrgId(found);
        rename.setName("测试");
        // After the directory rename, the department dev holds sits at the path 测试, so a new org
        // there finds a department that is already claimed.
        YzjServiceFactory.getOrgService().updateNameById(Collections.singletonList(rename));
        OperationResult claimed = save(newOrg("test", "测试", ROOT_ID, 1L));
        assertFalse(claimed.isSuccess());
        assertTrue(messages(claimed).get(0).startsWith("M00179"), messages(claimed).toString());

        // An org linked to a department by its id, with no sort number of its own, is saved.
        String linked = YzjDirectory.addDepartment(rootDept, "市场", 3);
        DynamicObject market = newOrg("market", "市场", ROOT_ID, 1L);
        market.set("fyzjorgid", linked);
        // With a linked department id, a missing sort number does not refuse the save.
        market.getDynamicObjectCollection("structure").get(0).set("sortnumber", null);
        assertTrue(save(market).isSuccess());
        assertEquals(linked, load(market).getString("fyzjorgid"));

        // A directory that cannot be reached refuses the org with its message.
        YzjDirectory.setFailure("云之家不可用");
        OperationResult failed = save(newOrg("ops", "运维", ROOT_ID, 1L));
        assertFalse(failed.isSuccess());
        assertTrue(messages(failed).get(0).contains("云之家不可用"), messages(failed).toString());
    }

    /**
     * This reads the directory again on each call, so it shows every save made before it;
     * departments are keyed by id.
     */
    private static Map<String, Map<String, Object>> departments() {
        Map<String, Map<String, Object>> departments = new HashMap<>();
        for (Map<String, Object> department : YzjServiceFactory.getOrgService().getAll().getDataList()) {
            departments.put((String) department.get("id"), department);
        }
        return departments;
    }
}
