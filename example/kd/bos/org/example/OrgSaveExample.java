// This example does the host's part only: it starts the stand-in, runs the org save operation (bos_org "save")
// as the host runs it, and prints what came back. The org rules and the structure work are the project's own.
package kd.bos.org.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgSaveExample {

    /**
     * Reset first so orgs saved by an earlier run don't change what this run prints.
     */
    public static void main(String[] args) {
        StandInDatabase.reset();
        long rootId = OrgUnitServiceHelper.getRootOrgId();

        // Two new orgs in the admin (01) and business-unit (15) views: a child of the root and a child of that child.
        DynamicObject company = newOrg("sales", "销售公司", rootId);
        // The parent here is the unsaved company object, not an id, and both orgs go into the same
        // save call.
        DynamicObject department = newOrg("east", "华东部", company);
        OperationResult result = save(company, department);
        System.out.println("save two new orgs: " + (result.isSuccess() ? "saved" : "refused"));
        printRows(company.getPkValue());
        printRows(department.getPkValue());

        // The company under its own department would make a cycle.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(company.getPkValue(), "bos_org");
        // Every row is changed, so both views would get the cycle, not just one.
        for (DynamicObject row : stored.getDynamicObjectCollection("structure")) {
            row.set("viewparent", department.getPkValue());
        }
        result = save(stored);
        System.out.println("save with a cycle: " + (result.isSuccess() ? "saved" : "refused"));
        for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
            System.out.println("  " + errorInfo.getMessage());
        }
    }

    private static DynamicObject newOrg(String number, String name, Object parent) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", name);
        // One structure row per view, and the org is a control unit in each.
        for (long viewId : new long[] {1L, 15L}) {
            DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
            row.set("view", viewId);
            row.set("viewparent", parent);
            row.set("isctrlunit", true);
        }
        return org;
    }

    private static OperationResult save(DynamicObject... orgs) {
        return OperationServiceHelper.executeOperate("save", "bos_org", orgs, null);
    }

    private static void printRows(Object orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        System.out.println(org.getString("number") + " " + org.getString("name"));
        for (DynamicObject row : org.getDynamicObjectCollection("structure")) {
            // A row without a parent prints "-".
            DynamicObject parent = row.getDynamicObject("viewparent");
            System.out.println("  view " + row.getDynamicObject("view").getString("number")
                    + ": parent " + (parent == null ? "-" : parent.getString("number"))
                    + ", long number " + row.getString("longnumber")
                    + ", level " + row.getInt("level")
                    + ", leaf " + row.getBoolean("isleaf"));
        }
    }
}
