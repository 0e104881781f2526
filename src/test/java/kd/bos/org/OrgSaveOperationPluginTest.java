/*
 * Saves one org directly, reloads it, and feeds the loaded object to two plugin instances and to
 * the validator. Each plugin must build an OrgParam carrying the stored id, number, name and
 * pattern. Each must also record a parent for view "01" after addMultiViewParam.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.model.OrgParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The deprecated save plugins build the OrgParam of a stored org; the deprecated validator adds no error.
 */
class OrgSaveOperationPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void genOrgParamBuildsTheParamOfAStoredOrg() {
        DynamicObject org = OrgTestData.insert("bos_org", "number", "a14", "name", "销售部", "orgpattern", 1L);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org");

        // The array type requires OrgBillOperPlugin to be an OrgSaveOperationPlugin, so one loop
        // checks both.
        for (OrgSaveOperationPlugin plugin : new OrgSaveOperationPlugin[] {new OrgSaveOperationPlugin(),
                new OrgBillOperPlugin()}) {
            OrgParam param = plugin.genOrgParam(stored);
            // Adds the entry for view "01" with parent 100000; getMultiViewMap then returns it
            // keyed by "01".
            plugin.addMultiViewParam(param, 100000L, "01");

            assertEquals(org.getPkValue(), param.getId());
            assertEquals("a14", param.getNumber());
            assertEquals("销售部", param.getName());
            assertEquals(1L, param.getOrgPatternId());
            assertEquals(100000L, param.getMultiViewMap().get("01").getParentId());
        }

        OrgSaveValidator validator = new OrgSaveValidator();
        // Wraps the stored org as the single data entity to validate.
        validator.setDataEntities(new ExtendedDataEntity[] {new ExtendedDataEntity(stored, 0, stored.getPkValue())});
        validator.validate();
        assertTrue(validator.getValidateResult().getAllErrorInfo().isEmpty());
    }
}
