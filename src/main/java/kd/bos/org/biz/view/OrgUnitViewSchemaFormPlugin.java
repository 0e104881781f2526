/*
 * Drives the form for editing the administrative organization view, whose tree filter and schema
 * id are pinned to 15 while the left tree uses schema 1. On new data it fills the "orgpattern"
 * combo from a fixed set of pattern records. When that field changes, it ticks in the source tree
 * every administrative org whose pattern was chosen. Before orgs leave the view, it blocks the
 * removal if any is non-administrative or belongs to a view other than 1, 15 or 16, and shows a
 * tip naming the org. The tips panel state is read from a per-user setting, recorded as "1" or "0"
 * in the parent page cache on each click, and written back to the setting in beforeClosed.
 */
package kd.bos.org.biz.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 功能：组织机构视图编辑页面动态表单插件
 */
public class OrgUnitViewSchemaFormPlugin extends OrgViewSchemaFormPlugin {

    // 打开操作提示
    private static final String OPEN_TIPS = "opentips";
    // 关闭操作提示
    private static final String CLOSE_TIPS = "closetips";
    // 操作提示是否展开的缓存key
    private static final String IS_OPEN = "isopen";
    // 提示信息
    private static final String TIPS = "tips";
    // 快速添加组织的key
    private static final String ORG_UNIT_RAPID_ADD = "OrgUnitRapidAdd";

    /**
     * Calls the base registration first, then adds the two tip buttons so their clicks reach
     * click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.addClickListeners(new String[] { OPEN_TIPS, CLOSE_TIPS });
    }

    /**
     * Only the tree type whose fnumber equals "15" matches, so the tree type cannot be chosen on
     * this form.
     */
    @Override
    public QFilter getTreeTypeFilter() {
        // 行政组织树的number固定为15
        return new QFilter("fnumber", "=", "15");
    }

    /**
     * The base initialisation runs first, then the combo is filled, the edit tab buttons are
     * hidden and the saved tips state is applied.
     */
    @Override
    public void initAfterCreateNewData() {
        super.initAfterCreateNewData();

        // 初始化“生效基于”
        initOrgPatternMulCombo();
        super.setButtonVisibleByTabKey(EDIT_TAB, false);

        // 赋值操作提示框的显示状态
        long userId = RequestContext.get().getCurrUserId();
        String isOpen = UserConfigServiceHelper.getSetting(userId, ORG_UNIT_RAPID_ADD);
        // An empty setting, as on a user's first visit, counts as open; any other value than "1",
        // such as "0", shows only the open button.
        if (StringUtils.isEmpty(isOpen) || "1".equals(isOpen)) {
            super.getView().setVisible(Boolean.TRUE, new String[] { TIPS, CLOSE_TIPS });
            super.getView().setVisible(Boolean.FALSE, new String[] { OPEN_TIPS });
        } else {
            super.getView().setVisible(Boolean.TRUE, new String[] { OPEN_TIPS });
            super.getView().setVisible(Boolean.FALSE, new String[] { TIPS, CLOSE_TIPS });
        }
    }

    /**
     * The schemaTree argument is ignored, so every caller gets view 15.
     */
    @Override
    public String getSchemaId(TreeView schemaTree) {
        // 固定使用行政组织视图
        return Long.toString(15); 
    }

    /**
     * 功能：动态加载“基于生效”组合框
     */
    private void initOrgPatternMulCombo() {
        // The combo offers only these five pattern ids; rows are loaded from cache with just id
        // and name, ordered by number.
        QFilter idFilter = new QFilter("id", "in", new Object[] { 7L, 1L, 2L, 6L, 8L });
        QFilter[] filters = { idFilter };
        Map<Object, DynamicObject> orgPatternMap =
            BusinessDataServiceHelper.loadFromCache("bos_org_pattern", "id,name", filters, "number");
        // With no matching rows the combo keeps its designed items and the control is never
        // touched.
        if (orgPatternMap == null || orgPatternMap.isEmpty()) {
            return;
        }

        ComboEdit orgPatternField = this.getControl("orgpattern");
        List<ComboItem> propertyItems = new ArrayList<ComboItem>(3);
        for (Entry<Object, DynamicObject> entry : orgPatternMap.entrySet()) {
            DynamicObject patternObj = entry.getValue();
            ComboItem comboItem = new ComboItem();
            // The value is the id as text because checkNodeByOrgPattern splits the field value on
            // commas and parses each part with Long.valueOf.
            comboItem.setValue(patternObj.getString("id"));
            comboItem.setCaption(new LocaleString(patternObj.getString("name")));
            propertyItems.add(comboItem);
        }
        orgPatternField.setComboItems(propertyItems);
    }

    /**
     * Fixed regardless of the view being edited.
     */
    @Override
    public String getLeftTreeViewSchemaId() {
        // 左侧树使用视图1
        return Long.toString(1);
    }

    /**
     * Only an "orgpattern" change re-ticks the tree, and only the first entry of the change set is
     * read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        if ("orgpattern".equals(proName)) {
            this.checkNodeByOrgPattern(e.getChangeSet()[0]);
        }
    }

    /**
     * 功能：根据“基于生效”选择，勾选行政组织树
     * 
     * @param cd
     *            "基于生效"的字段改变事件数据
     */
    private void checkNodeByOrgPattern(ChangeData cd) {
        OrgSourceTreeView adminTreeView = getOrgSourceTreeView();

        // 先全部不勾选
        adminTreeView.unSelectAll();
        // The tree is cleared before any early return, so clearing the field leaves nothing
        // ticked.
        if (cd == null) {
            return;
        }

        Object newValue = cd.getNewValue();
        if (newValue == null) {
            return;
        }

        // 解析选择的组织模式ID（可多选，逗号分隔）
        String[] patternArr = newValue.toString().split(",");
        // Blank parts are skipped; for example ",7,,1" yields [7, 1]. A non-numeric part makes
        // Long.valueOf throw NumberFormatException.
        List<Long> patternList = new ArrayList<>(patternArr.length);
        for(String orgPattern : patternArr) {
            if(StringUtils.isNotBlank(orgPattern)) {
                patternList.add(Long.valueOf(orgPattern));
            }
        }
        if(patternList.isEmpty()) {
            return;
        }
        // 查询这些组织模式的组织
        QFilter orgpatternFilter = new QFilter("orgpattern", "in", patternList);
        // 只查询行政组织
        QFilter adminOrgFilter = new QFilter("fisadministrative", "=", Boolean.TRUE);
        QFilter[] filters = { orgpatternFilter, adminOrgFilter };
        // Both filters apply together, so an org is ticked only if its pattern is chosen and it is
        // administrative; the map keys are org ids.
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id", filters);
        if(CollectionUtils.isEmpty(orgObjMap)) {
            return;
        }
        List<String> checkNodes = new ArrayList<>(orgObjMap.size());
        for (Entry<Object, DynamicObject> orgEntry : orgObjMap.entrySet()) {
            checkNodes.add(orgEntry.getKey().toString());
        }
        // Tree node ids are the org ids as strings, which is why the keys are converted with
        // toString.
        adminTreeView.selectNodes(checkNodes, false);
    }

    /**
     * Returns false as soon as a check fails; because the non-admin check runs first and returns
     * early, at most one tip is shown per call.
     */
    @Override
    public boolean isViewDeleteAble(List<String> allDeleteNodeIds) {
        // 没有组织，直接返回true
        if(CollectionUtils.isEmpty(allDeleteNodeIds)) {
            return true;
        }
        // Blank ids are dropped and the rest are parsed as longs; non-numeric text throws
        // NumberFormatException.
        List<Long> nodeIds = new ArrayList<>(allDeleteNodeIds.size());
        for(String nodeId : allDeleteNodeIds) {
            if(StringUtils.isNotBlank(nodeId)) {
                nodeIds.add(Long.valueOf(nodeId));
            }
        }
        if(isExistsNotAdminOrg(nodeIds)) {
            return false;
        }
        return !isExistsOtherView(nodeIds);
    }

    /**
     * 功能：判断待删除组织中是否存在非行政组织
     * @param allDeleteNodeIds 待删除组织
     * @return 如果存在非行政组织，那么返回true，否则，返回false
     */
    private boolean isExistsNotAdminOrg(List<Long> allDeleteNodeIds) {
        // 形成查询条件
        QFilter notAdminOrgFilter = new QFilter("fisadministrative", "=", Boolean.FALSE);
        QFilter orgFilter = new QFilter("id", "in", allDeleteNodeIds);
        QFilter[] filters = { notAdminOrgFilter, orgFilter };
        String selectFields = "number,name";
        // At most one row is fetched, ordered by number, so the tip names the non-admin org with
        // the lowest number; try-with-resources closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "kd.bos.org.biz.view.OrgUnitViewSchemaFormPlugin.isExistsNotAdminOrg", "bos_org", selectFields, filters,
            "number", 1)) {
            if (ds.hasNext()) {
                // 如果存在非行政组织，那么提示组织名称
                Row row = ds.next();
                String message =
                    OrgMessage.getMessage("M00043", new Object[] { row.getString("name") });
                // The check shows the tip itself, so callers should not show a second message.
                this.getView().showTipNotification(message);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 功能：判断组织是否存在其它视图
     * @param allDeleteNodeIds 待删除组织
     * @return 如果存在其它视图，那么返回true，否则，返回false
     */
    private boolean isExistsOtherView(List<Long> allDeleteNodeIds) {
        // 形成查询条件
        QFilter viewFilter = new QFilter("view", "not in", new Long[] { 1L, 15L, 16L });
        // Any structure row that links one of these orgs to a view outside 1, 15 and 16 blocks the
        // removal.
        QFilter orgFilter = new QFilter("org", "in", allDeleteNodeIds);
        QFilter[] filters = { viewFilter, orgFilter };
        // The aliases "org" and "view" are the names read back from the row below.
        String selectFields = "org.name org,view.name view";
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "kd.bos.org.biz.view.OrgUnitViewSchemaFormPlugin.isExistsOtherView", "bos_org_structure", selectFields,
            filters, "level", 1)) {
            if (ds.hasNext()) {
                // 如果该组织存在其它视图，那么提示组织名称
                Row row = ds.next();
                String message = OrgMessage.getMessage("M00044",
                    new Object[] { row.getString("org"), row.getString("view") });
                this.getView().showTipNotification(message);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The parent page id is read on every click; if the parent view cannot be found the panel
     * still toggles, but nothing is cached and beforeClosed saves nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 通过父页面缓存记录操作提示的展开状态，关闭时取值
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentPageId = showParameter.getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        // Clicks on other controls leave both the panel and the cache as they are.
        if (OPEN_TIPS.equals(key)) {
            // 如果点击了“打开操作提示”按钮，那么显示操作提示框
            this.getView().setVisible(Boolean.TRUE, new String[] { TIPS, CLOSE_TIPS });
            this.getView().setVisible(Boolean.FALSE, new String[] { OPEN_TIPS });
            if (parentView != null) {
                parentView.getPageCache().put(IS_OPEN, "1");
            }
        } else if (CLOSE_TIPS.equals(key)) {
            // 如果点击了“关闭操作提示”按钮，那么隐藏操作提示框
            this.getView().setVisible(Boolean.FALSE, new String[] { TIPS, CLOSE_TIPS });
            this.getView().setVisible(Boolean.TRUE, new String[] { OPEN_TIPS });
            if (parentView != null) {
                parentView.getPageCache().put(IS_OPEN, "0");
            }
        }
    }

    /**
     * 功能：关闭组织视图编辑界面时，保存用户设置“操作提示”是否展开
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        long userId = RequestContext.get().getCurrUserId();
        // 从父页面缓存中读取操作提示的展开状态
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentPageId = showParameter.getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        // With no click on this list page the cache holds no state, and the saved setting is left as it is.
        if (parentView == null || StringUtils.isEmpty(parentView.getPageCache().get(IS_OPEN))) {
            return;
        }
        // Only the click handler writes this key, so the value is "0" or "1". Example: open then
        // close gives "0", and the next initAfterCreateNewData shows only the open button.
        if ("0".equals(parentView.getPageCache().get(IS_OPEN))) {
            // 0表示关闭，不显示
            UserConfigServiceHelper.setSetting(userId, ORG_UNIT_RAPID_ADD, "0");
        } else {
            // 1表示打开，显示
            UserConfigServiceHelper.setSetting(userId, ORG_UNIT_RAPID_ADD, "1");
        }
    }

}
