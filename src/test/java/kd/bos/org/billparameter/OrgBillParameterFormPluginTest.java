/*
 * Opens the bill-parameter form with a bound form id through StandInHost. It checks that the entry
 * starts with exactly one fuzzy-search row for structure.fullname, with combo-list display and
 * search on and a width of 300. In that row the search flag is locked and the width stays
 * editable.
 */
package kd.bos.org.billparameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;

/** A new bill-parameter form gets the default fuzzy-search row for the long name, as the bound form sets it. */
public class OrgBillParameterFormPluginTest {

    @Test
    void aNewParameterFormGetsTheDefaultLongNameRow() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_billparameter");
        // The bindformid custom param picks the form whose metadata supplies the default row, and
        // the checks below expect the bos_org values.
        parameter.setCustomParam("bindformid", "bos_org");
        BaseView view = StandInHost.openForm(parameter);

        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("structure.fullname", row.getString("fieldid"));
        assertEquals("长名称", row.getString("fieldname"));
        // The bound form's fuzzy-search settings of the long name (bos_org metadata).
        assertTrue(row.getBoolean("iscombolistshow"));
        assertTrue(row.getBoolean("issearch"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 300 and 300.00 would count as different.
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("fieldwidth")));
        FieldEdit issearch = view.getControl("issearch");
        // isEnable(0) reads the lock of row 0 only: the default row's search flag is fixed, while
        // its width can still be edited.
        assertFalse(issearch.isEnable(0));
        assertTrue(view.<FieldEdit>getControl("fieldwidth").isEnable(0));
    }
}
