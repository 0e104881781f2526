// Stand-in for the kd.bos host platform: org unit services (root, views, trees, functions, org writes through bos_org save).
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.ViewSchemaParam;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    public static boolean checkOrgFunction(long orgId, String orgFunction) {
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    public static int getOrgmanageMode() {
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    public static OrgSeparation getOrgSeparation() {
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    public static String getOrgSortSchema() {
        throw new UnsupportedOperationException("issue 6: org forms");
    }

    public static List<Map<String, String>> getOrgBizSelectorList() {
        throw new UnsupportedOperationException("issue 6: org forms");
    }

    public static long getParentIdBySelfOrOrgUnitView(long parentId, long viewId) {
        throw new UnsupportedOperationException("issue 6: org forms");
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunction) {
        throw new UnsupportedOperationException("issue 7: duties and businesses");
    }

    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        throw new UnsupportedOperationException("issue 7: duties and businesses");
    }

    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        throw new UnsupportedOperationException("issue 7: duties and businesses");
    }

    public static void addDutyRoot(OrgParam param) {
        throw new UnsupportedOperationException("issue 7: duties and businesses");
    }

    public static void addOrUpdate(List<OrgParam> paramList) {
        throw new UnsupportedOperationException("issue 8: view schemas and org trees");
    }

    public static void deleteDuty(List<OrgParam> paramList) {
        throw new UnsupportedOperationException("issue 8: view schemas and org trees");
    }

    public static OrgApiResult saveOrgViewSchema(ViewSchemaParam param) {
        throw new UnsupportedOperationException("issue 8: view schemas and org trees");
    }

    public static OrgApiResult deleteOrgViewSchema(List<Long> schemaIds) {
        throw new UnsupportedOperationException("issue 8: view schemas and org trees");
    }

    public static void addRoot(OrgParam param) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    public static void add(List<OrgParam> paramList) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    public static void update(List<OrgParam> paramList) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    public static void freeze(List<OrgParam> paramList) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    public static void unFreeze(List<OrgParam> paramList) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }
}
