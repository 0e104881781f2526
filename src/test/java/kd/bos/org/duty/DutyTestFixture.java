package kd.bos.org.duty;

import static kd.bos.org.OrgTestData.id;
import static kd.bos.org.OrgTestData.set;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The data the duty tests share: a business unit and two departments under the root org, relations, duties. */
abstract class DutyTestFixture {
    /**
     * Root org id: every fixture org hangs under it, and the list tests compare tree focus ids
     * with its string form.
     */
    static final long ROOT = 100000L;
    static final long DEPT_TYPE = 585511977942548480L;
    long unit;
    long dept1;
    long dept2;

    @BeforeEach
    void orgs() {
        // Each test starts from an empty store, so the row counts the tests assert include only
        // this fixture's rows and their own.
        StandInDatabase.reset();
        // View 15 only, so the unit gets the business-unit flag but no admin flag and no view-1
        // row; the depts get view 1 only.
        unit = org("bu", ROOT, 15L);
        dept1 = org("d1", ROOT, 1L);
        dept2 = org("d2", ROOT, 1L);
    }

    // An org with a structure row under the parent in each view (1: admin, else business unit) and its flag.
    static long org(String number, long parent, long... views) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", number);
        for (long view : views) {
            // Every view other than 1 sets the business-unit flag, so passing both 1 and 15 sets
            // both flags.
            org.set(view == 1L ? "fisadministrative" : "fisbusinessunit", true);
            DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
            row.set("view", view);
            row.set("viewparent", parent);
            row.set("longnumber", number);
            row.set("fullname", "full " + number);
        }
        return save(org);
    }

    // A relation of the business unit - department type.
    static DynamicObject relation(String entity, long from, long to, boolean isDefaultTo) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), "typerelation", DEPT_TYPE, "fromorg", from,
                "toorg", to, "isdefaulttoorg", isDefaultTo);
    }

    // A new row of the entity with that name (a duty, a duty group), saved.
    static long named(String entity, String name) {
        return id(entity, "name", name);
    }

    static long dutyRelation(long org, long duty) {
        return id("bos_org_dutyrelation", "org", org, "orgduty", duty);
    }

    static long save(DynamicObject object) {
        // Saves one object and returns the id the save assigned to it.
        return SaveServiceHelper.save(new DynamicObject[] {object})[0].getLong("id");
    }
}
