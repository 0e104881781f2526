// Stand-in for the Yunzhijia directory: the directory's state (departments, users, part-time jobs, charges, superiors,
// partners) kept in memory, and the stand-in-internal calls a test seeds it with. The services answer from it.
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.StandInDatabase;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;

public final class YzjDirectory {

    static {
        StandInDatabase.addResetListener(YzjDirectory::reset);
    }

    // A department: its parent ("" for the root), name and sort weight.
    static final class Department {
        final String id;
        String parentId;
        String name;
        int weights;

        Department(String id, String parentId, String name, int weights) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.weights = weights;
        }
    }

    static final Map<String, Department> DEPARTMENTS = new LinkedHashMap<>();
    static final List<Map<String, Object>> USERS = new ArrayList<>();
    static final Set<String> HIDDEN_USERS = new LinkedHashSet<>();
    // {openId, orgId, jobTitle}
    static final List<String[]> PART_JOBS = new ArrayList<>();
    // [openId, departmentId]
    static final Set<List<String>> CHARGES = new LinkedHashSet<>();
    // [openId, leaderOpenId]
    static final Set<List<String>> SUPERIORS = new LinkedHashSet<>();
    static final Map<String, Map<String, Object>> PARTNERS = new LinkedHashMap<>();
    static final Map<String, List<Map<String, Object>>> PARTNER_CHARGES = new HashMap<>();
    static final Map<String, List<Map<String, Object>>> PARTNER_CONTACTS = new HashMap<>();
    static String failure;
    private static long lastId;

    private YzjDirectory() {
    }

    // Stand-in internal: an empty directory that answers again.
    public static synchronized void reset() {
        DEPARTMENTS.clear();
        USERS.clear();
        HIDDEN_USERS.clear();
        PART_JOBS.clear();
        CHARGES.clear();
        SUPERIORS.clear();
        PARTNERS.clear();
        PARTNER_CHARGES.clear();
        PARTNER_CONTACTS.clear();
        failure = null;
    }

    // Stand-in internal: while set, every call fails with this text, as a directory that cannot be reached (null: it
    // answers again).
    public static synchronized void setFailure(String msg) {
        failure = msg;
    }

    // Stand-in internal: adds a department under the parent (null or blank: the root, of which there is one) and
    // returns its new id. Refused (IllegalArgumentException) for an unknown parent or a name its siblings have.
    public static synchronized String addDepartment(String parentId, String name, int weights) {
        boolean root = parentId == null || parentId.trim().isEmpty();
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("部门名称不能为空。");
        }
        if (root && findRoot() != null) {
            throw new IllegalArgumentException("根部门已存在。");
        }
        if (!root && !DEPARTMENTS.containsKey(parentId)) {
            throw new IllegalArgumentException("上级部门不存在：" + parentId);
        }
        String parent = root ? "" : parentId;
        checkSiblingName(parent, name, null);
        String id = String.format("5e%022x", ++lastId);
        DEPARTMENTS.put(id, new Department(id, parent, name, weights));
        return id;
    }

    // Stand-in internal: puts a user as the directory gives it (keys openId, name, phone, email, status, orgId,
    // jobTitle, jobNo, uid, gender, birthday, photoUrl; orgUserType "1" makes the user head of orgId, as addCharge);
    // a user with the same openId is replaced. Values are kept as text, a birthday Date as it is.
    public static synchronized void putUser(Map<String, Object> user) {
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, Object> entry : user.entrySet()) {
            Object value = entry.getValue();
            stored.put(entry.getKey(), value == null || value instanceof Date ? value : value.toString());
        }
        Object openId = stored.get("openId");
        Object orgId = stored.get("orgId");
        if (orgId != null && !orgId.toString().isEmpty()) {
            department(orgId.toString());
        }
        boolean head = "1".equals(stored.remove("orgUserType"));
        if (openId != null) {
            USERS.removeIf(old -> openId.equals(old.get("openId")));
            if (head && orgId != null) {
                CHARGES.add(Arrays.asList(openId.toString(), orgId.toString()));
            }
        }
        USERS.add(stored);
    }

    // Stand-in internal: the user stays in the directory (found by phone) but is left out of the bulk lists.
    public static synchronized void hideUser(String openId) {
        HIDDEN_USERS.add(user(openId));
    }

    // Stand-in internal: a part-time job of the user in the department.
    public static synchronized void addPartJob(String openId, String orgId, String jobTitle) {
        PART_JOBS.add(new String[] {user(openId), department(orgId).id, jobTitle});
    }

    // Stand-in internal: the user heads the department.
    public static synchronized void addCharge(String openId, String departmentId) {
        CHARGES.add(Arrays.asList(user(openId), department(departmentId).id));
    }

    // Stand-in internal: the leader is one of the user's superiors.
    public static synchronized void addSuperior(String openId, String leaderOpenId) {
        SUPERIORS.add(Arrays.asList(user(openId), user(leaderOpenId)));
    }

    // Stand-in internal: puts a partner (keyed by its "code"), replacing one with the same code.
    public static synchronized void putPartner(Map<String, Object> partner) {
        String code = String.valueOf(partner.get("code"));
        PARTNERS.put(code, new HashMap<>(partner));
        PARTNER_CHARGES.putIfAbsent(code, new ArrayList<>());
        PARTNER_CONTACTS.putIfAbsent(code, new ArrayList<>());
    }

    // Stand-in internal: a charge person of the partner.
    public static synchronized void addPartnerCharge(String code, Map<String, Object> person) {
        partnerList(PARTNER_CHARGES, code).add(new HashMap<>(person));
    }

    // Stand-in internal: a contact person of the partner.
    public static synchronized void addPartnerContact(String code, Map<String, Object> person) {
        partnerList(PARTNER_CONTACTS, code).add(new HashMap<>(person));
    }

    // ---------------------------------------------------------------------------------------------
    // Used by the services (callers hold the class lock).

    // Why the directory does not answer now (null: it answers): the failure set, or a config that did not load.
    static String refusal(YzjConfig config) {
        if (failure != null) {
            return failure;
        }
        if (config == null || !config.isSuccess()) {
            return config == null || config.getMsg() == null ? "云之家配置无效。" : config.getMsg();
        }
        return null;
    }

    // The answer of a bulk call: the rows, or the failure text.
    static YzjData data(String refusal, List<Map<String, Object>> rows) {
        YzjData data = new YzjData();
        data.setSuccess(refusal == null);
        data.setMsg(refusal == null ? "" : refusal);
        data.setDataList(refusal == null ? rows : null);
        return data;
    }

    static Department findRoot() {
        for (Department department : DEPARTMENTS.values()) {
            if (department.parentId.isEmpty()) {
                return department;
            }
        }
        return null;
    }

    // The department, or IllegalArgumentException with the directory's message.
    static Department department(String id) {
        Department department = id == null ? null : DEPARTMENTS.get(id);
        if (department == null) {
            throw new IllegalArgumentException("部门不存在：" + id);
        }
        return department;
    }

    // The path of names below the root joined with a backslash ("" for the root).
    static String path(Department department) {
        StringBuilder path = new StringBuilder();
        for (Department d = department; !d.parentId.isEmpty(); d = DEPARTMENTS.get(d.parentId)) {
            path.insert(0, path.length() == 0 ? d.name : d.name + "\\");
        }
        return path.toString();
    }

    static Department findByPath(String path) {
        for (Department department : DEPARTMENTS.values()) {
            if (path(department).equals(path)) {
                return department;
            }
        }
        return null;
    }

    static void checkSiblingName(String parentId, String name, String selfId) {
        for (Department department : DEPARTMENTS.values()) {
            if (department.parentId.equals(parentId) && department.name.equals(name) && !department.id.equals(selfId)) {
                throw new IllegalArgumentException("同级部门已有此名称：" + name);
            }
        }
    }

    // The departments in tree order: each parent before its children, siblings by weight.
    static List<Department> treeOrder() {
        List<Department> ordered = new ArrayList<>(DEPARTMENTS.size());
        Department root = findRoot();
        if (root != null) {
            ordered.add(root);
        }
        for (int i = 0; i < ordered.size(); i++) {
            List<Department> children = new ArrayList<>();
            for (Department department : DEPARTMENTS.values()) {
                if (department.parentId.equals(ordered.get(i).id)) {
                    children.add(department);
                }
            }
            children.sort((a, b) -> Integer.compare(a.weights, b.weights));
            ordered.addAll(i + 1, children);
        }
        return ordered;
    }

    private static String user(String openId) {
        for (Map<String, Object> user : USERS) {
            if (openId != null && openId.equals(user.get("openId"))) {
                return openId;
            }
        }
        throw new IllegalArgumentException("人员不存在：" + openId);
    }

    private static List<Map<String, Object>> partnerList(Map<String, List<Map<String, Object>>> lists, String code) {
        List<Map<String, Object>> list = lists.get(code);
        if (list == null) {
            throw new IllegalArgumentException("伙伴不存在：" + code);
        }
        return list;
    }
}
