/*
 * Opens the search form and the config form through the host and reads their grids as key=value
 * strings. The search test links a system user to a directory user by open id and searches by a
 * name fragment. It then follows the hyperlink to the form of live directory data. The config test
 * checks the listed settings and the edit button.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import static kd.bos.org.OrgTestData.insert;
import static kd.bos.org.yunzhijia.diff.plugin.YzjScreensFixture.directoryWithNewDepartment;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.yzj.service.YzjDirectory;

/** The search with its live Yunzhijia data and the config view, as the host opens the forms. */
class YzjSearchAndConfigTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    /**
     * Opens a plain form by its id and returns the view the host built.
     */
    private static BaseView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return StandInHost.openForm(parameter);
    }

    // The grid's rows as "key=value".
    private static List<String> rows(IDataModel model, String entry, String key, String value) {
        List<String> rows = new ArrayList<>();
        // Rows keep grid order, so tests can check positions such as live.get(5).
        for (int i = 0; i < model.getEntryRowCount(entry); i++) {
            rows.add(model.getValue(key, i) + "=" + model.getValue(value, i));
        }
        return rows;
    }

    @Test
    void aFoundUserOpensWithItsLiveYunzhijiaData() {
        insert("bos_user", "number", "zhang", "name", "张三", "phone", "13800000001", "useropenid", "open-1");
        insert("bos_user", "number", "li", "name", "李四", "phone", "13800000002");
        // 张三 gets a main job as 工程师 in 研发部 and, below, a part job as 顾问 in the same department.
        String dev = directoryWithNewDepartment("研发部");
        YzjDirectory.addPartJob("open-1", dev, "顾问");

        BaseView search = open("bos_yzj_search");
        search.getModel().setValue("datatype", "2");
        Map<String, Object> fields = new HashMap<>();
        fields.put("fieldName", Arrays.asList("number", "name"));
        fields.put("value", Collections.singletonList("张"));
        // The fragment 张 matches only zhang by name, so a single row is expected, carrying the
        // open id stored on that user.
        search.searchEnter("searchap", "张", Collections.singletonList(fields));
        assertEquals(Arrays.asList("zhang=open-1"), rows(search.getModel(), "entryentity", "number", "openid"));

        // Clicking the name in row 0 opens the live data for that row as the first shown form.
        search.hyperLinkClick("entryentity", "name", 0);
        BaseView data = (BaseView) search.getShownForms().get(0);
        List<String> live = rows(data.getModel(), "entryentity", "key", "value");
        assertEquals("姓名=张三", live.get(5));
        // From row 11 on, a row with an empty key opens a section: the main job block comes before
        // the part job block, and each lists department, title and head flag.
        assertEquals(Arrays.asList("状态=可用", "=主职", "任职部门=研发部", "职位=工程师", "负责人=否", "=兼职", "任职部门=研发部",
                "职位=顾问", "负责人=否"), live.subList(11, live.size()));
    }

    @Test
    void configViewListsTheSettingsAndOpensTheParameterPage() {
        BaseView config = open("bos_yzj_config");
        assertEquals(Arrays.asList("租户ID=standin", "工作圈ID=10000001", "密钥="),
                rows(config.getModel(), "mcentryentity", "mcname", "mcvalue"));
        List<String> sys = rows(config.getModel(), "sysentryentity", "sysname", "sysvalue");
        assertEquals(8, sys.size());
        assertEquals("同步模式=从云之家同步组织人员", sys.get(2));

        // Editing closes the config view and hands over to the system parameter page, which is the
        // first shown form.
        config.itemClick("btn_config_edit");
        assertTrue(config.isClosed());
        assertEquals("cts_sysparameter", config.getShownForms().get(0).getEntityId());
    }
}
