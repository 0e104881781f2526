package kd.bos.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data saved straight, orgs made as the host's org form makes them, and the operations run as the host runs them.
 */
public final class OrgTestData {

    public static final long ROOT_ID = 100000L;

    private OrgTestData() {
    }

    // Sets the property/value pairs on the object; the object.
    public static DynamicObject set(DynamicObject object, Object... pairs) {
        // The arguments are name, value pairs. An odd count throws on the last index, and a
        // non-String name throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    // A new row of the entity with the property/value pairs, saved straight; the row.
    public static DynamicObject insert(String entity, Object... pairs) {
        DynamicObject object = set(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /**
     * The id of the saved row, read as a long.
     */
    public static long id(String entity, Object... pairs) {
        return insert(entity, pairs).getLong("id");
    }

    // A new org with a row under the parent (an org object or id; null = none) in each view.
    public static DynamicObject newOrg(String number, String name, Object parent, long... viewIds) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", name);
        // One structure row per view id, so no view ids gives an org with no structure rows.
        // isctrlunit is set on every row.
        for (long viewId : viewIds) {
            DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
            row.set("view", viewId);
            // The parent may be a DynamicObject or an id, as the caller passes it.
            row.set("viewparent", parent);
            row.set("isctrlunit", true);
        }
        return org;
    }

    /**
     * Runs the operation on bos_org. The option may be null, as save passes it.
     */
    public static OperationResult run(String operation, OperateOption option, DynamicObject... orgs) {
        return OperationServiceHelper.executeOperate(operation, "bos_org", orgs, option);
    }

    public static OperationResult save(DynamicObject... orgs) {
        return run("save", null, orgs);
    }

    public static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // Only the messages, in the result's order.
        for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
            messages.add(errorInfo.getMessage());
        }
        return messages;
    }

    public static DynamicObject load(DynamicObject org) {
        // Reloaded by pk, so checks see stored values and not the in-memory object.
        return BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org");
    }

    // The stored row of the org in that view.
    public static DynamicObject row(DynamicObject org, long viewId) {
        for (DynamicObject row : load(org).getDynamicObjectCollection("structure")) {
            if (row.getLong("view") == viewId) {
                return row;
            }
        }
        // null when the org has no row in that view.
        return null;
    }
}
