// Stand-in for the Yunzhijia directory: the user service, answering from the directory's state.
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjDirectory.Department;

class YzjUserService implements IYzjUserService {

    private final YzjConfig config;

    YzjUserService(YzjConfig config) {
        this.config = config;
    }

    // The users not hidden, each with its head flag (orgUserType) and main department path.
    @Override
    public YzjData getAll() {
        synchronized (YzjDirectory.class) {
            List<Map<String, Object>> users = new ArrayList<>();
            for (Map<String, Object> user : YzjDirectory.USERS) {
                if (!YzjDirectory.HIDDEN_USERS.contains(user.get("openId"))) {
                    users.add(toMap(user));
                }
            }
            return answer(users);
        }
    }

    // The department heads: {openId, departmentId}.
    @Override
    public YzjData getAllCharge() {
        return pairs(YzjDirectory.CHARGES, "departmentId");
    }

    // The part-time jobs: {openId, orgId, jobTitle}.
    @Override
    public YzjData getAllPartJob() {
        synchronized (YzjDirectory.class) {
            List<Map<String, Object>> jobs = new ArrayList<>();
            for (String[] job : YzjDirectory.PART_JOBS) {
                if (!YzjDirectory.HIDDEN_USERS.contains(job[0])) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("openId", job[0]);
                    map.put("orgId", job[1]);
                    map.put("jobTitle", job[2]);
                    jobs.add(map);
                }
            }
            return answer(jobs);
        }
    }

    // The superiors: {openId, leaderOpenId}, one row per leader.
    @Override
    public YzjData getAllSuperior() {
        return pairs(YzjDirectory.SUPERIORS, "leaderOpenId");
    }

    // Type 0: the users (hidden ones too) with the models' phones; null when the directory does not answer.
    @Override
    public List<Map<String, Object>> getUsers(int type, List<YzjUserModel> users) {
        synchronized (YzjDirectory.class) {
            if (YzjDirectory.refusal(config) != null) {
                return null;
            }
            Set<String> phones = new HashSet<>();
            for (YzjUserModel user : users) {
                phones.add(user.getPhone());
            }
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> user : YzjDirectory.USERS) {
                if (type == 0 && user.get("phone") != null && phones.contains(user.get("phone"))) {
                    found.add(toMap(user));
                }
            }
            return found;
        }
    }

    // Type 0: the user with that phone, or an empty map.
    @Override
    public Map<String, Object> getUser(int type, String value) {
        YzjUserModel model = new YzjUserModel();
        model.setPhone(value);
        List<YzjUserModel> models = new ArrayList<>(1);
        models.add(model);
        List<Map<String, Object>> found = value == null ? null : getUsers(type, models);
        return found == null || found.isEmpty() ? new HashMap<>() : found.get(0);
    }

    private YzjData answer(List<Map<String, Object>> rows) {
        return YzjDirectory.data(YzjDirectory.refusal(config), rows);
    }

    private YzjData pairs(Set<List<String>> pairs, String key) {
        synchronized (YzjDirectory.class) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (List<String> pair : pairs) {
                if (!YzjDirectory.HIDDEN_USERS.contains(pair.get(0))) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("openId", pair.get(0));
                    map.put(key, pair.get(1));
                    rows.add(map);
                }
            }
            return answer(rows);
        }
    }

    private static Map<String, Object> toMap(Map<String, Object> user) {
        Map<String, Object> map = new HashMap<>(user);
        Object orgId = user.get("orgId");
        Department department = orgId == null ? null : YzjDirectory.DEPARTMENTS.get(orgId.toString());
        if (department != null) {
            map.put("department", YzjDirectory.path(department));
        }
        boolean head = YzjDirectory.CHARGES.contains(Arrays.asList(String.valueOf(user.get("openId")),
                String.valueOf(orgId)));
        map.put("orgUserType", head ? "1" : "0");
        return map;
    }
}
