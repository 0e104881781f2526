// Stand-in for the kd.bos host platform: org unit services (root, views, trees, functions, org writes through bos_org save).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads answer from the org data (bos_org, bos_org_structure, bos_org_viewschema, bos_org_biz,
 * bos_org_orgrelation). Writes change the bos_org objects as the params ask and hand them to the
 * project's own save operation on bos_org, so the same rules run; freeze and unfreeze are the host's own and
 * store the orgs directly. Each param gets the success and message of its org.
 */
public class OrgUnitServiceHelper {

    // The long number separator the project's code splits and joins with; nobody sets the system parameter.
    private static final String LONG_NUMBER_SEP = "!";
    // The full name separator (parent full name + "_" + name); nobody sets the system parameter.
    private static final String FULL_NAME_SEP = "_";
    // The org sort schema system parameter nobody sets: sort by the structure's sort number.
    private static final String SORT_SCHEMA = "sortnumber";
    // The app and parameter under which the multi-org switch saves the org manage mode.
    private static final String ORG_APP_ID = "15";
    private static final String PARAM_ORG_MANAGE_MODE = "orgmanagemode";
    // Single-org mode: the mode while multi-org has not been enabled.
    private static final int SINGLE_ORG_MODE = 1;
    // The admin view, in which the Yunzhijia sync adds and freezes orgs.
    private static final String ADMIN_VIEW_NUMBER = "01";
    // Parent id that means "keep the current parent".
    private static final long KEEP_PARENT = -1L;

    // The org with a view-1 structure row whose parent is 0 (read each time); 0 when there is none.
    public static long getRootOrgId() {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "org",
                new QFilter[]{new QFilter("view", "=", 1L), new QFilter("parent", "=", 0L)});
        return row == null ? 0L : row.getLong("org");
    }

    // The orgs related to param's org by the relation types it names: its fromorgs, or its toorgs when directtype is "toorg".
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        boolean getToOrgs = "toorg".equals(param.getDirectViewType());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(getToOrgs ? "fromorg" : "toorg", "=", param.getOrgId()));
        addIfGiven(filters, "typerelation.number", param.getNumber());
        addIfGiven(filters, "typerelation.fromtype", param.getFromViewType());
        addIfGiven(filters, "typerelation.totype", param.getToViewType());
        String relatedOrg = getToOrgs ? "toorg" : "fromorg";
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_orgrelation", relatedOrg,
                filters.toArray(new QFilter[0]))) {
            orgIds.add(row.getLong(relatedOrg));
        }
        return new ArrayList<>(orgIds);
    }

    // Callers pass absent values as null or blank.
    private static void addIfGiven(List<QFilter> filters, String property, String value) {
        if (value != null && !value.trim().isEmpty()) {
            filters.add(new QFilter(property, "=", value));
        }
    }

    public static boolean checkOrgFunction(long orgId, String orgFunction) {
        return !filterOrgDuty(Collections.singletonList(orgId), orgFunction).isEmpty();
    }

    // The mode saved by the multi-org switch under the parameter root org; single-org mode when none is saved.
    public static int getOrgmanageMode() {
        long paramRootOrgId = ((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class))
                .getParamRootOrgId();
        Object mode = SystemParamServiceHelper.loadAppParameter(ORG_APP_ID, paramRootOrgId).get(PARAM_ORG_MANAGE_MODE);
        return mode == null ? SINGLE_ORG_MODE : Integer.parseInt(mode.toString());
    }

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation(LONG_NUMBER_SEP, FULL_NAME_SEP);
    }

    public static String getOrgSortSchema() {
        return SORT_SCHEMA;
    }

    // One {number: name} map per enabled business, by number.
    public static List<Map<String, String>> getOrgBizSelectorList() {
        List<Map<String, String>> bizList = new ArrayList<>();
        for (DynamicObject biz : QueryServiceHelper.query("bos_org_biz", "fnumber,fname",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)}, "fnumber")) {
            bizList.add(Collections.singletonMap(biz.getString("fnumber"), biz.getString("fname")));
        }
        return bizList;
    }

    // The parent itself when it is in the view, else its nearest business-unit (view 15) ancestor that is; 0 when none.
    public static long getParentIdBySelfOrOrgUnitView(long parentId, long viewId) {
        Set<Long> visited = new HashSet<>();
        long orgId = parentId;
        while (orgId != 0L && visited.add(orgId)) {
            if (QueryServiceHelper.exists("bos_org_structure",
                    new QFilter[]{new QFilter("view", "=", viewId), new QFilter("org", "=", orgId)})) {
                return orgId;
            }
            DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                    new QFilter[]{new QFilter("view", "=", 15L), new QFilter("org", "=", orgId)});
            orgId = row == null ? 0L : row.getLong("parent");
        }
        return 0L;
    }

    // The orgs, in the order given, that hold the function: a structure row in a view of that business.
    public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunction) {
        Set<Long> dutyOrgIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("view.treetype", "=", orgFunction)})) {
            dutyOrgIds.add(row.getLong("org"));
        }
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (dutyOrgIds.contains(orgId) && !result.contains(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    // The tree's root (blank parent id): the org param.id in the view, or with id 0 the view's root (with
    // buildRootNodeInRange and custom filters, the top org in their range); null when it is not shown.
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        QFilter rowFilter;
        if (param.getId() != 0L) {
            rowFilter = new QFilter("org", "=", param.getId());
        } else if (param.isBuildRootNodeInRange() && !param.getCustomFilterList().isEmpty()) {
            rowFilter = new QFilter("org", "in", rangeOrgIds(param));
        } else {
            rowFilter = new QFilter("parent", "=", 0L);
        }
        List<TreeNode> nodes = queryNodes(param, rowFilter, "level," + SORT_SCHEMA + ",longnumber");
        if (nodes.isEmpty()) {
            return null;
        }
        TreeNode root = nodes.get(0);
        root.setParentid("");
        return root;
    }

    // The shown children of org param.id in the view, in sort order.
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        return queryNodes(param, new QFilter("parent", "=", param.getId()), SORT_SCHEMA + ",longnumber");
    }

    // Nodes of the view's rows matching rowFilter that are shown: enabled unless includeDisable, not frozen unless
    // includeFreeze, and with custom filters, in their range or above an org in it. A node is a leaf when no row
    // under it is shown; it is marked disabled when its org is disabled or (markFreeze) the row is frozen.
    private static List<TreeNode> queryNodes(OrgTreeParam param, QFilter rowFilter, String orderBy) {
        String fields = "org,parent,longnumber,isfreeze,org.name name,org.enable enable";
        List<DynamicObject> rows = queryShownRows(param, fields, rowFilter, orderBy);
        List<Long> orgIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            orgIds.add(row.getLong("org"));
        }
        Set<Long> parentIds = new HashSet<>();
        for (DynamicObject child : queryShownRows(param, "parent,longnumber", new QFilter("parent", "in", orgIds), "")) {
            parentIds.add(child.getLong("parent"));
        }
        List<TreeNode> nodes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long parentId = row.getLong("parent");
            TreeNode node = new TreeNode(parentId == 0L ? "" : Long.toString(parentId), row.getString("org"),
                    row.getString("name"));
            node.setLongNumber(row.getString("longnumber"));
            node.setLeaf(!parentIds.contains(row.getLong("org")));
            node.setDisabled(!row.getBoolean("enable") || param.isMarkFreeze() && row.getBoolean("isfreeze"));
            nodes.add(node);
        }
        return nodes;
    }

    private static List<DynamicObject> queryShownRows(OrgTreeParam param, String fields, QFilter rowFilter,
            String orderBy) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bos_org_structure", fields,
                shownFilters(param, rowFilter), orderBy));
        if (!param.getCustomFilterList().isEmpty()) {
            Set<String> shownLongNumbers = new HashSet<>();
            for (DynamicObject inRange : QueryServiceHelper.query("bos_org_structure", "longnumber",
                    shownFilters(param, new QFilter("org", "in", rangeOrgIds(param))))) {
                String longNumber = inRange.getString("longnumber");
                for (int end = longNumber.indexOf(LONG_NUMBER_SEP); end >= 0;
                        end = longNumber.indexOf(LONG_NUMBER_SEP, end + 1)) {
                    shownLongNumbers.add(longNumber.substring(0, end));
                }
                shownLongNumbers.add(longNumber);
            }
            rows.removeIf(row -> !shownLongNumbers.contains(row.getString("longnumber")));
        }
        return rows;
    }

    private static QFilter[] shownFilters(OrgTreeParam param, QFilter rowFilter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(rowFilter);
        filters.add(param.getOrgViewId() != 0L ? new QFilter("view", "=", param.getOrgViewId())
                : new QFilter("view.number", "=", param.getOrgViewNumber()));
        if (!param.isIncludeDisable()) {
            filters.add(new QFilter("org.enable", "=", Boolean.TRUE));
        }
        if (!param.isIncludeFreeze()) {
            filters.add(new QFilter("isfreeze", "=", Boolean.FALSE));
        }
        return filters.toArray(new QFilter[0]);
    }

    // The orgs (bos_org) that pass the custom filters.
    private static List<Long> rangeOrgIds(OrgTreeParam param) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                param.getCustomFilterList().toArray(new QFilter[0]))) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    // Puts the root org into the view of the function param.duty, as root, with isctrlunit = param.controlUnit.
    public static void addDutyRoot(OrgParam param) {
        param.setId(getRootOrgId());
        Map<String, Object> properties = new HashMap<>(1);
        properties.put("isctrlunit", param.isControlUnit());
        OrgChanges changes = new OrgChanges();
        DynamicObject org = changes.load(param);
        if (org != null) {
            changes.putInView(param, org, param.getDuty(), 0L, properties);
        }
        changes.save();
    }

    // Per param: the org takes the name and Yunzhijia id given, and joins or moves in view param.duty (parentId
    // 0 = root, null/-1 = keep the parent) and in each view of multiViewMap, whose properties are set on its row.
    public static void addOrUpdate(List<OrgParam> paramList) {
        OrgChanges changes = new OrgChanges();
        for (OrgParam param : paramList) {
            DynamicObject org = changes.load(param);
            if (org != null) {
                changes.putInViews(param, org);
            }
        }
        changes.save();
    }

    // New orgs (id = customOrgId, or a new one) with number (the id when none), name, pattern and Yunzhijia id,
    // in view param.duty under parentId (null or 0: as root) and in the views of multiViewMap.
    public static void add(List<OrgParam> paramList) {
        OrgChanges changes = new OrgChanges();
        for (OrgParam param : paramList) {
            changes.putInViews(param, changes.create(param));
        }
        changes.save();
    }

    // A new root org (name, Yunzhijia id) in the admin view.
    public static void addRoot(OrgParam param) {
        param.setDuty(ADMIN_VIEW_NUMBER);
        param.setParentId(0L);
        add(Collections.singletonList(param));
    }

    // As addOrUpdate; the params also carry the new names.
    public static void update(List<OrgParam> paramList) {
        addOrUpdate(paramList);
    }

    // Per param: the org leaves each view named in multiViewMap.
    public static void deleteDuty(List<OrgParam> paramList) {
        OrgChanges changes = new OrgChanges();
        for (OrgParam param : paramList) {
            DynamicObject org = changes.load(param);
            if (org == null || param.getMultiViewMap() == null) {
                continue;
            }
            for (String viewNumber : param.getMultiViewMap().keySet()) {
                Long viewId = changes.viewId(param, viewNumber);
                if (viewId != null) {
                    org.getDynamicObjectCollection("structure").removeIf(row -> viewId.equals(viewIdOf(row)));
                }
            }
        }
        changes.save();
    }

    // The host's own seal of the orgs: their view-01 rows are frozen. Nothing is pushed back to Yunzhijia: the one
    // caller is the Yunzhijia sync (yzjSync).
    public static void freeze(List<OrgParam> paramList) {
        setAdminFrozen(paramList, true);
    }

    // The host's own unseal of the orgs: their view-01 rows are unfrozen, and each org is linked to its Yunzhijia
    // id (on the org and its view-01 row, as the save path stores it).
    public static void unFreeze(List<OrgParam> paramList) {
        setAdminFrozen(paramList, false);
    }

    private static void setAdminFrozen(List<OrgParam> paramList, boolean frozen) {
        OrgChanges changes = new OrgChanges();
        List<DynamicObject> orgs = new ArrayList<>();
        for (OrgParam param : paramList) {
            DynamicObject org = changes.load(param);
            Long viewId = org == null ? null : changes.viewId(param, ADMIN_VIEW_NUMBER);
            if (viewId == null) {
                continue;
            }
            for (DynamicObject row : org.getDynamicObjectCollection("structure")) {
                if (viewId.equals(viewIdOf(row))) {
                    row.set("isfreeze", frozen);
                    if (!frozen) {
                        row.set("yzjorgid", param.getYzjOrgId());
                    }
                }
            }
            orgs.add(org);
            param.setSuccess(true);
        }
        SaveServiceHelper.save(orgs.toArray(new DynamicObject[0]));
    }

    // Updates schema param.id, or adds one with id param.customId. This is the service the bos_org_viewschema
    // save operation itself calls (OrgViewMainServicePlugin), so it writes the store and runs no operation.
    public static OrgApiResult saveOrgViewSchema(ViewSchemaParam param) {
        DynamicObject schema = param.getId() == null ? null
                : BusinessDataServiceHelper.loadSingle(param.getId(), "bos_org_viewschema");
        if (schema == null) {
            schema = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
            schema.set("id", param.getCustomId() != null ? param.getCustomId()
                    : ORM.create().genLongId("bos_org_viewschema"));
            schema.set("masterid", schema.get("id"));
            schema.set("enable", Boolean.TRUE);
            schema.set("status", "C");
        }
        schema.set("number", param.getNumber());
        schema.set("name", param.getName());
        schema.set("treetype", param.getViewType());
        schema.set("treetypeid", param.getViewTypeId() == 0L ? null : param.getViewTypeId());
        SaveServiceHelper.save(new DynamicObject[]{schema});
        OrgApiResult result = new OrgApiResult();
        result.setSuccess(true);
        return result;
    }

    // Deletes the schemas: the service the bos_org_viewschema delete operation itself calls, after its checks.
    public static OrgApiResult deleteOrgViewSchema(List<Long> schemaIds) {
        DeleteServiceHelper.delete("bos_org_viewschema", new QFilter[]{new QFilter("id", "in", schemaIds)});
        OrgApiResult result = new OrgApiResult();
        result.setSuccess(true);
        return result;
    }

    // The messages of the result's errors about that pk (or about no pk), else the result's message.
    private static String errorMessage(OperationResult result, Long pk) {
        StringBuilder msg = new StringBuilder();
        for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
            Object errorPk = errorInfo.getPkValue();
            if (errorPk == null || pk.toString().equals(errorPk.toString())) {
                if (msg.length() > 0) {
                    msg.append('\n');
                }
                msg.append(errorInfo.getMessage());
            }
        }
        return msg.length() > 0 ? msg.toString() : result.getMessage();
    }

    private static Long viewIdOf(DynamicObject structureRow) {
        DynamicObject view = structureRow.getDynamicObject("view");
        return view == null ? null : view.getLong("id");
    }

    /**
     * The orgs one call changes, with the params that asked for each; save runs one operation on all of them and
     * reports back into every param.
     */
    private static final class OrgChanges {
        private final Map<Long, DynamicObject> orgs = new LinkedHashMap<>();
        private final List<OrgParam> params = new ArrayList<>();
        private final Set<OrgParam> failedParams = new HashSet<>();
        private final Map<String, Long> viewIds = new HashMap<>();

        // The stored org of param.id (once per call) with the param's name and Yunzhijia id when given; or null
        // with the param failed.
        DynamicObject load(OrgParam param) {
            params.add(param);
            Long orgId = param.getId();
            DynamicObject org = orgId == null ? null : orgs.get(orgId);
            if (org == null && orgId != null) {
                org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            }
            if (org == null) {
                fail(param, "No org " + orgId + ".");
                return null;
            }
            if (param.getName() != null) {
                org.set("name", param.getName());
            }
            if (param.getYzjOrgId() != null) {
                org.set("fyzjorgid", param.getYzjOrgId());
            }
            orgs.put(orgId, org);
            return org;
        }

        DynamicObject create(OrgParam param) {
            params.add(param);
            long orgId = param.getCustomOrgId() != 0L ? param.getCustomOrgId() : ORM.create().genLongId("bos_org");
            param.setId(orgId);
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", orgId);
            org.set("number", param.getNumber() != null ? param.getNumber() : Long.toString(orgId));
            org.set("name", param.getName());
            if (param.getOrgPatternId() != 0L) {
                org.set("orgpattern", param.getOrgPatternId());
            }
            org.set("fyzjorgid", param.getYzjOrgId());
            orgs.put(orgId, org);
            return org;
        }

        void putInViews(OrgParam param, DynamicObject org) {
            if (param.getDuty() != null && !param.getDuty().isEmpty()) {
                putInView(param, org, param.getDuty(), param.getParentId(), null);
            }
            if (param.getMultiViewMap() != null) {
                for (Map.Entry<String, OrgDutyView> viewEntry : param.getMultiViewMap().entrySet()) {
                    OrgDutyView dutyView = viewEntry.getValue();
                    putInView(param, org, viewEntry.getKey(), dutyView.getParentId(), dutyView.getPropertyMap());
                }
            }
        }

        // The org's row in the view (added when missing) gets the parent (0 = none; null or -1 keeps it) and properties.
        void putInView(OrgParam param, DynamicObject org, String viewNumber, Long parentId,
                Map<String, Object> properties) {
            Long viewId = viewId(param, viewNumber);
            if (viewId == null) {
                return;
            }
            DynamicObjectCollection rows = org.getDynamicObjectCollection("structure");
            DynamicObject row = null;
            for (DynamicObject structureRow : rows) {
                if (viewId.equals(viewIdOf(structureRow))) {
                    row = structureRow;
                }
            }
            boolean keepParent = parentId == null || parentId == KEEP_PARENT;
            if (row == null) {
                row = rows.addNew();
                row.set("view", viewId);
                keepParent = false;
            }
            if (!keepParent) {
                row.set("viewparent", parentId == null || parentId <= 0L ? null : parentId);
            }
            if (properties != null) {
                for (Map.Entry<String, Object> property : properties.entrySet()) {
                    row.set(property.getKey(), property.getValue());
                }
            }
        }

        // The id of the view of that number, or null with the param failed.
        Long viewId(OrgParam param, String viewNumber) {
            Long viewId = viewIds.computeIfAbsent(viewNumber, number -> {
                DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
                        new QFilter[]{new QFilter("number", "=", number)});
                return view == null ? null : view.getLong("id");
            });
            if (viewId == null) {
                fail(param, "No org view " + viewNumber + ".");
            }
            return viewId;
        }

        private void fail(OrgParam param, String msg) {
            failedParams.add(param);
            param.setSuccess(false);
            param.setMsg(msg);
        }

        // Runs the operation on the changed orgs but those of failed params; every other param gets its org's outcome.
        void save() {
            for (OrgParam param : failedParams) {
                orgs.remove(param.getId());
            }
            if (orgs.isEmpty()) {
                return;
            }
            OperationResult result = OperationServiceHelper.executeOperate("save", "bos_org",
                    orgs.values().toArray(new DynamicObject[0]), null);
            Set<String> successIds = new HashSet<>();
            for (Object pk : result.getSuccessPkIds()) {
                successIds.add(String.valueOf(pk));
            }
            for (OrgParam param : params) {
                if (param.getId() == null || failedParams.contains(param)) {
                    continue;
                }
                boolean success = successIds.contains(param.getId().toString());
                param.setSuccess(success);
                param.setMsg(success ? null : errorMessage(result, param.getId()));
            }
        }
    }
}
