/*
 * Inserts org patterns, businesses and views with differing enable, visible and base-maintain
 * flags. It then downloads the import template from the bos_org list and from the bos_adminorg
 * list and checks the drop-down options each one offers. Only the enabled pattern and the enabled
 * view of a visible business count among the inserted rows. The admin-org template offers view 01
 * alone.
 */
package kd.bos.org.opplugin.impt;

import static kd.bos.org.OrgTestData.insert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.list.ListView;

/**
 * The org import templates offer the enabled org patterns and the views of visible, base-maintained
 * businesses; the admin-org template offers view 01 only.
 */
class OrgImportTemplatePluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
        // Two patterns differ only in enable, and two businesses differ only in visibility. The
        // three views are enabled under the shown business, disabled under it, and enabled under
        // the hidden one, so TV-ON is the only inserted view that may appear.
        insert("bos_org_pattern", "number", "TP-ON", "enable", true);
        insert("bos_org_pattern", "number", "TP-OFF", "enable", false);
        DynamicObject shown = insert("bos_org_biz", "fnumber", "TB-SHOWN", "visiable", true, "basemaintain", true);
        DynamicObject hidden = insert("bos_org_biz", "fnumber", "TB-HIDDEN", "visiable", false, "basemaintain", true);
        insert("bos_org_viewschema", "number", "TV-ON", "enable", true, "basemaintain", true, "treetypeid", shown);
        insert("bos_org_viewschema", "number", "TV-OFF", "enable", false, "basemaintain", true, "treetypeid", shown);
        insert("bos_org_viewschema", "number", "TV-HIDDEN", "enable", true, "basemaintain", true, "treetypeid", hidden);
    }

    @Test
    void orgTemplateListsEnabledPatternsAndViews() {
        Map<String, List<String>> dropDowns = downloadTemplate("bos_org");

        List<String> patterns = dropDowns.get("orgpattern");
        assertTrue(patterns.contains("TP-ON"));
        // Pattern "1" and views 01, 15 and 16 are expected although this setup inserts none of
        // them.
        assertTrue(patterns.contains("1"), "preset pattern 1");
        assertFalse(patterns.contains("TP-OFF"));
        List<String> views = dropDowns.get("view");
        assertTrue(views.contains("TV-ON"));
        assertTrue(views.containsAll(Arrays.asList("01", "15", "16")), "preset views");
        assertFalse(views.contains("TV-OFF"));
        assertFalse(views.contains("TV-HIDDEN"));
    }

    @Test
    void adminOrgTemplateListsViewOneOnly() {
        Map<String, List<String>> dropDowns = downloadTemplate("bos_adminorg");

        assertTrue(dropDowns.get("orgpattern").contains("TP-ON"));
        // The admin-org view list is exactly ["01"]: neither TV-ON nor the other preset views
        // appear.
        assertEquals(Collections.singletonList("01"), dropDowns.get("view"));
    }

    // The user opens the entity's list and downloads its import template.
    private static Map<String, List<String>> downloadTemplate(String entity) {
        // The downloaded template comes back as drop-down options keyed by column name, such as
        // "orgpattern" and "view".
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return ((ListView) StandInHost.openForm(parameter)).downloadImportTemplate();
    }
}
