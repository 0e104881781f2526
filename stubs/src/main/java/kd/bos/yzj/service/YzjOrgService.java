// Stand-in for the Yunzhijia directory: the department service, answering from the directory's state.
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjDirectory.Department;

class YzjOrgService implements IYzjOrgService {

    private final YzjConfig config;

    YzjOrgService(YzjConfig config) {
        this.config = config;
    }

    @Override
    public YzjConfig getConfig() {
        return config;
    }

    // All departments, each parent before its children.
    @Override
    public YzjData getAll() {
        synchronized (YzjDirectory.class) {
            List<Map<String, Object>> departments = new ArrayList<>();
            String refusal = YzjDirectory.refusal(config);
            if (refusal == null) {
                for (Department department : YzjDirectory.treeOrder()) {
                    departments.add(toMap(department));
                }
            }
            return YzjDirectory.data(refusal, departments);
        }
    }

    // Type 0: the departments with the params' ids; type 1: those at the params' full names. Unknown ones are left out.
    @Override
    public List<Map<String, Object>> get(int type, List<YzjOrgParam> params) {
        synchronized (YzjDirectory.class) {
            List<Map<String, Object>> departments = new ArrayList<>();
            if (YzjDirectory.refusal(config) != null) {
                return departments;
            }
            for (YzjOrgParam param : params) {
                Department department = type == 1 ? YzjDirectory.findByPath(param.getDepartment())
                        : YzjDirectory.DEPARTMENTS.get(param.getYzjOrgId());
                if (department != null) {
                    departments.add(toMap(department));
                }
            }
            return departments;
        }
    }

    @Override
    public List<Map<String, Object>> getByFullname(int type, List<YzjOrgParam> params) {
        return get(type, params);
    }

    // Creates each department at its full name (the parent must exist) with the sort code as weight; sets its id.
    @Override
    public void add(List<YzjOrgParam> params) {
        apply(params, param -> {
            String path = param.getDepartment();
            if (path == null || path.isEmpty()) {
                throw new IllegalArgumentException("根部门不能新增。");
            }
            int separator = path.lastIndexOf('\\');
            Department parent = YzjDirectory.findByPath(separator < 0 ? "" : path.substring(0, separator));
            if (parent == null) {
                throw new IllegalArgumentException("上级部门不存在：" + path);
            }
            param.setYzjOrgId(YzjDirectory.addDepartment(parent.id, path.substring(separator + 1),
                    weights(param.getSortCode(), 0)));
        });
    }

    // Moves each department under the department moveToYzjOrgId (not the root, not into its own branch).
    @Override
    public void move(List<YzjOrgParam> params) {
        apply(params, param -> {
            Department department = YzjDirectory.department(param.getYzjOrgId());
            Department target = YzjDirectory.department(param.getMoveToYzjOrgId());
            if (department.parentId.isEmpty()) {
                throw new IllegalArgumentException("根部门不能移动。");
            }
            for (Department d = target; d != null; d = YzjDirectory.DEPARTMENTS.get(d.parentId)) {
                if (d == department) {
                    throw new IllegalArgumentException("不能移动到本部门或其下级部门。");
                }
            }
            YzjDirectory.checkSiblingName(target.id, department.name, department.id);
            department.parentId = target.id;
        });
    }

    @Override
    public void updateNameById(List<YzjOrgParam> params) {
        apply(params, param -> {
            Department department = YzjDirectory.department(param.getYzjOrgId());
            String name = param.getName();
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException("部门名称不能为空。");
            }
            YzjDirectory.checkSiblingName(department.parentId, name, department.id);
            department.name = name;
        });
    }

    @Override
    public void updateWeightById(List<YzjOrgParam> params) {
        apply(params, param -> {
            Department department = YzjDirectory.department(param.getYzjOrgId());
            department.weights = weights(param.getSortCode(), department.weights);
        });
    }

    private interface Change {
        void run(YzjOrgParam param);
    }

    // Runs the change per param, writing success and the directory's message back into it.
    private void apply(List<YzjOrgParam> params, Change change) {
        synchronized (YzjDirectory.class) {
            String refusal = YzjDirectory.refusal(config);
            for (YzjOrgParam param : params) {
                try {
                    if (refusal != null) {
                        throw new IllegalArgumentException(refusal);
                    }
                    change.run(param);
                    param.setSuccess(true);
                    param.setMsg("");
                } catch (IllegalArgumentException e) {
                    param.setSuccess(false);
                    param.setMsg(e.getMessage());
                }
            }
        }
    }

    // The sort code as a weight (blank: the given default); a weight is a whole number.
    private static int weights(String sortCode, int blank) {
        if (sortCode == null || sortCode.trim().isEmpty()) {
            return blank;
        }
        try {
            return Integer.parseInt(sortCode.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("排序码必须是整数：" + sortCode);
        }
    }

    private static Map<String, Object> toMap(Department department) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", department.id);
        map.put("parentId", department.parentId);
        map.put("name", department.name);
        map.put("department", YzjDirectory.path(department));
        map.put("weights", String.valueOf(department.weights));
        return map;
    }
}
