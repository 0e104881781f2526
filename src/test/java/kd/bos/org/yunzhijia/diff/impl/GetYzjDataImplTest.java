/*
 * Fills the Yunzhijia directory with a four-department tree, three users (one hidden), a part-time
 * job, a superior and a charge. It then reads it through GetYzjOrgDataImpl and GetYzjUserDataImpl.
 * The first test flattens departments into path/isRoot/weight strings and users into an openId
 * map, then compares the admin, part-job and superior lists. The second shows that a directory
 * failure, or a config marked unsuccessful, gives a single error entry.
 */
package kd.bos.org.yunzhijia.diff.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.org.yunzhijia.diff.impl.org.GetYzjOrgDataImpl;
import kd.bos.org.yunzhijia.diff.impl.user.GetYzjUserDataImpl;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.service.YzjDirectory;

/**
 * The Yunzhijia side of the compare as the sync reads it: departments in tree order with their paths and weights,
 * the listed users with their main job and head flag, charges, part-time jobs and superiors; a directory that does not
 * answer gives the error map.
 */
class GetYzjDataImplTest {

    /**
     * Department ids from setup, used to build the expected lists.
     */
    private String sales;
    private String dev;
    private String web;

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
        String root = YzjDirectory.addDepartment(null, "集团", 0);
        // The expected order puts 研发 and its child 前端 ahead of 销售, which has the larger weight,
        // even though 销售 was added first.
        sales = YzjDirectory.addDepartment(root, "销售", 2);
        dev = YzjDirectory.addDepartment(root, "研发", 1);
        web = YzjDirectory.addDepartment(dev, "前端", 0);
        // u1 is head of sales ('1'); u2 and u3 are put with no head flag.
        YzjDirectory.putUser(user("u1", "张三", "13800000001", sales, "1"));
        YzjDirectory.putUser(user("u2", "李四", "13800000002", web, null));
        YzjDirectory.putUser(user("u3", "王五", "13800000003", web, null));
        // u3 is hidden and must be missing from the user map.
        YzjDirectory.hideUser("u3");
        YzjDirectory.addPartJob("u2", sales, "顾问");
        YzjDirectory.addSuperior("u2", "u1");
        YzjDirectory.addCharge("u2", web);
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsDepartmentsAndUsers() {
        List<Map<String, Object>> orgs = (List<Map<String, Object>>) new GetYzjOrgDataImpl(YzjConfigServiceHelper
                .getConfig()).getBizData().get("yzj_org");
        List<String> paths = new ArrayList<>();
        for (Map<String, Object> org : orgs) {
            // The root has an empty parentId and an empty path, giving "/true/0". Each child's
            // path joins the names below the root with a backslash, as in 研发\前端.
            boolean root = org.get("parentId").toString().isEmpty();
            paths.add(org.get("department") + "/" + root + "/" + org.get("weights"));
        }
        assertEquals("[/true/0, 研发/false/1, 研发\\前端/false/0, 销售/false/2]", paths.toString());
        // The removal must not throw, so the returned list can be modified.
        orgs.remove(0);

        Map<String, Object> data = new GetYzjUserDataImpl().getBizData();
        Map<String, String> users = new HashMap<>();
        for (Map<String, Object> user : (List<Map<String, Object>>) data.get("yzj_user")) {
            users.put((String) user.get("openId"), user.get("department") + "/" + user.get("orgUserType"));
        }
        // u2 was put with no head flag yet comes back as 1, matching its charge of web; u3,
        // hidden, is absent.
        assertEquals("{u1=销售/1, u2=研发\\前端/1}", users.toString());
        // u1's head flag and u2's charge each give an admin entry for their department.
        assertEquals(Arrays.asList(map("openId", "u1", "departmentId", sales),
                map("openId", "u2", "departmentId", web)), data.get("yzj_orgadmin"));
        assertEquals(Arrays.asList(map("openId", "u2", "orgId", sales, "jobTitle", "顾问")),
                data.get("yzj_userpartjob"));
        assertEquals(Arrays.asList(map("openId", "u2", "leaderOpenId", "u1")), data.get("yzj_superior"));
    }

    @Test
    void directoryThatDoesNotAnswerGivesTheErrorMap() {
        // With a failure set, the user read returns only an error entry carrying the message;
        // setting null afterwards lets the next reads answer normally.
        YzjDirectory.setFailure("云之家不可用");
        assertEquals("{error=云之家不可用}", new GetYzjUserDataImpl().getBizData().toString());
        YzjDirectory.setFailure(null);

        YzjConfig config = YzjConfigServiceHelper.getConfig();
        // The config is changed only on this object, which is passed to the org read; the user
        // read is built without it and returns no error.
        config.setSuccess(false);
        config.setMsg("密钥无效");
        assertEquals("{error=密钥无效}", new GetYzjOrgDataImpl(config).getBizData().toString());
        assertFalse(new GetYzjUserDataImpl().getBizData().containsKey("error"));
    }

    /**
     * Arguments alternate key, value; an odd count would make keysAndValues[i + 1] run past the
     * end.
     */
    private static Map<String, Object> map(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A directory user with status '1'; a null head is stored as a null orgUserType.
     */
    private static Map<String, Object> user(String openId, String name, String phone, String orgId, String head) {
        Map<String, Object> user = new HashMap<>();
        user.put("openId", openId);
        user.put("name", name);
        user.put("phone", phone);
        user.put("status", "1");
        user.put("orgId", orgId);
        user.put("orgUserType", head);
        return user;
    }
}
