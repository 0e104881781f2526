/*
 * Drives a form for editing organisation view schemas. It shows three trees: a schema tree of
 * business types and their view schemas, a source organisation tree built from a reference schema,
 * and a target tree holding the organisations of the schema being edited. Clicking a schema node
 * loads that schema into the model, picks its reference schema and either rebuilds both
 * organisation trees or fills the read-only tree entry on the view tab. Users move checked
 * organisations from source to target, remove them, or toggle the control-unit flag. On save, the
 * target tree is compared with the stored organisations, and the resulting add, update, delete and
 * root-reset lists travel to the backend inside an operation option. State shared across requests
 * lives in the page cache: the serialised schema tree root, the last clicked node, the id of an
 * unsaved new schema and a changed flag.
 */
package kd.bos.org.biz.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 组织机构[管控方案、管控视图]插件
 *
 */
public abstract class OrgViewSchemaBaseFormPlugin extends AbstractFormPlugin
    implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener,
    SearchEnterListener, TabSelectListener {
    /**
     * Written to only by loadOrgTree, when either background tree-building task fails or the wait
     * is interrupted.
     */
    private static final Log log = LogFactory.getLog(OrgViewSchemaBaseFormPlugin.class);

    // 视图方案业务单元树
    public static final String AP_SCHEMA_TREE = "schematree";
    /**
     * Page cache key holding the schema tree root as JSON. initSchemaTree writes it,
     * getRootNodeFromCache reads a fresh copy, and afterDoOperation writes the updated copy back
     * after a save or delete. afterCreateNewData builds the tree only when this key is empty.
     */
    public static final String CACHE_SCHEMA_TREE_ROOTNODE = "CACHE_SCHEMA_TREE_ROOTNODE";

    // 组织树
    public static final String AP_BIZ_UNIT_TREE = "bizunittree";
    /**
     * Control key of the target organisation tree, which holds the organisations of the schema
     * whose id is in the model field "id".
     */
    public static final String AP_BIZ_VIEW_TREE = "bizviewtree";

    // 树形方案根结点名称
    protected String SCHEMA_ROOT_NAME = ResManager.loadKDString("视图方案", "OrgViewSchemaBaseFormPlugin_0", "bos-org-formplugin",
        new Object[0]);

    // 新建方案标记
    public static final String CACHE_NEW_SCHEMA_ID = "newSchemaId";

    // 新建方案默认名称
    protected String NEW_SCHEMA_DEFAULT_NAME =
        ResManager.loadKDString("新建方案", "OrgViewSchemaBaseFormPlugin_1", "bos-org-formplugin", new Object[0]);

    // 本地缓存：视图方案是否已经修改的标记
    public static final String IS_DATA_CHANGED_FLAG = "isdatachangedflag";

    // 本地缓存：最后点击的树节点
    public static final String LASTTIME_CLICK_NODE = "lasttime_click_node";

    // 本地缓存：删除方案后需点击的树节点
    protected static final String AFTER_DELETE_CLICK_NODE = "after_delete_click_node";

    // 本地缓存：组织树根节点
    public static final String CACHE_ORG_UNIT_TREE_ROOTNODE = "CACHE_ORG_UNIT_TREE_ROOTNODE";

    // 本地缓存：组织树根节点
    public static final String CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED =
        "CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED";

    // 本地缓存：组织树根节点
    public static final String CACHE_ORG_VIEW_TREE_ROOTNODE = "CACHE_ORG_VIEW_TREE_ROOTNODE";

    // 本地缓存：组织树根节点
    public static final String CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED =
        "CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED";

    /**
     * Name of the operation-option variable that beforeDoSaveOperation fills with one JSON map.
     * The map holds the four change collections keyed by the constants below, so the save
     * operation can apply the tree edits.
     */
    public static final String KEY_ORG_OPTION_PARAMS = "_org_option_params_";

    /**
     * Key for the root-reset map built by filterResetRootNode. It holds "addnew" mapped to the
     * current root id and "update" mapped to the initial root id, or is empty when the root did
     * not change.
     */
    public static final String KEY_RESETROOT = "_resetroot_";

    /**
     * Key for the list of {id, parentid} maps describing enabled target-tree nodes that have no
     * matching stored organisation.
     */
    public static final String KEY_ADDNODE = "_addNode_";

    /**
     * Key for the list of {id, parentid} maps for nodes whose parent on the tree differs from the
     * stored parent.
     */
    public static final String KEY_UPDATENODE = "_updateNode_";

    /**
     * Key for the list of stored organisations that no longer appear on the tree. They are listed
     * in reverse of the order in which getAllOrgs returned them, with each parent id taken from
     * the stored data.
     */
    public static final String KEY_DELETENODE = "_deleteNode_";

    // 业务单元树形是否全选
    public static final String IS_CHECK_UNIT_CHILD = "ischeckunitchild";

    // 视图树形是否全选
    public static final String IS_CHECK_VIEW_CHILD = "ischeckviewchild";

    /**
     * Suffix that formatOrgTreeNodeName appends to a node name when the structure row has treetype
     * "16" and isctrlunit set.
     */
    public static final String LABEL_CU = "（CU）";

    // 设置管控单元按钮
    private static final String BTN_SETCTRLUNIT = "btn_setctrlunit";

    // 取消管控单元按钮
    private static final String BTN_DELCTRLUNIT = "btn_delctrlunit";

    // 组织机构搜索
    private static final String ORG_SEARCHAP = "orgsearchap";

    // 点击方案树的节点
    private static final String SAVE_WHEN_CLICK_NODE = "saveWhenClickNode";

    // 详细页面：业务类型ID
    private static final String TREE_TYPE_ID = "treetypeid";

    // 详细页面：参考方案
    private static final String ORIGINAL_VIEWSCHEMA = "originalviewschema";

    // 线程池
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(
        "OrgViewSchemaBaseFormPlugin.ThreadPools", 2);

    // 组织机构树条目
    private static final String ORG_TREE_ENTRY_ENTITY = "orgtreeentryentity";

    // 查看视图方案按钮
    private static final String BTN_VIEW = "btn_view";

    // 查看Tab页
    private static final String VIEW_TAB = "viewtab";

    // 编辑视图方案按钮
    private static final String BTN_EDIT = "btn_edit";

    // 编辑Tab页
    protected static final String EDIT_TAB = "edittab";

    // 回调标识：切换到查看Tab页
    private static final String VIEW_TAB_ACTIVE = "viewTabActive";

    // 方案工具栏操作
    private static final String[] TOOLBAR_BUTTONS = new String[] {"bar_new", "bar_save", "bar_delete"};

    /**
     * Default schema id for the left source tree, returned as the string "15". It is also the
     * fallback reference schema in getDefaultViewId and getLeftOriginalViewSchemaId.
     * isRootNodeDeleteAble compares against its own literal "15", so overriding this method does
     * not change that check.
     */
    protected String getLeftTreeViewSchemaId() {
        return Long.toString(15);
    }

    /**
     * 业务类型过滤条件
     * 
     * @return
     */
    public abstract QFilter getTreeTypeFilter();

    /**
     * Optional filter on the view schemas placed in the schema tree. When it returns null,
     * getFirstViewNodeForInitSchemaTree passes no filter array, so every schema row is loaded and
     * then matched to a business-type node.
     */
    public QFilter getViewSchemaFilter() {
        return null;
    }

    /**
     * Wires the three trees, the node and control-unit buttons, both toolbars, the three search
     * boxes, the tab container and the tree entry grid. The search boxes, tab and grid are
     * null-checked so the same plugin works on forms that lack them; the trees are null-checked
     * inside registerTreeListener.
     */
    @Override
    public void registerListener(EventObject e) {

        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
        registerTreeListener(schemaTree);

        TreeView orgUnitTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_BIZ_UNIT_TREE);
        registerTreeListener(orgUnitTree);

        TreeView orgViewTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_BIZ_VIEW_TREE);
        registerTreeListener(orgViewTree);

        this.addClickListeners(new String[] {"btn_leveladd", "btn_orderadd", "btn_deletenode",
            "btn_uncheckunit", "btn_uncheckview", BTN_SETCTRLUNIT, BTN_DELCTRLUNIT});

        this.addItemClickListeners(new String[] {"tbmain", "toolbarap"});

        Search orgSearchAp = (Search)getView().getControl(ORG_SEARCHAP);
        if (orgSearchAp != null) {
            orgSearchAp.addEnterListener(this);
        }

        Search viewSearchAp = (Search)getView().getControl("viewsearchap");
        if (viewSearchAp != null) {
            viewSearchAp.addEnterListener(this);
        }

        Search schemaSearchAp = (Search)getView().getControl("searchap");
        if (schemaSearchAp != null) {
            schemaSearchAp.addEnterListener(this);
        }

        Tab schemaTab = (Tab)getControl("tabap");
        if (schemaTab != null) {
            schemaTab.addTabSelectListener(this);
        }

        // 监听组织结构树条目分录点击事件，点击标题行时展开所有树节点
        final TreeEntryGrid orgTreeEntryGrid = (TreeEntryGrid)this.getControl(ORG_TREE_ENTRY_ENTITY);
        if (orgTreeEntryGrid != null) {
            orgTreeEntryGrid.addRowClickListener(new RowClickEventListener() {

                @Override
                public void entryRowClick(RowClickEvent evt) {
                    // Any click on a data row returns at once; only row index -1 reaches the
                    // expand-all code.
                    if (evt.getRow() != -1) {
                        return;
                    }

                    DynamicObjectCollection treeEntryEntity =
                        getModel().getEntryEntity(ORG_TREE_ENTRY_ENTITY);
                    if (CollectionUtils.isEmpty(treeEntryEntity)) {
                        return;
                    }

                    // Builds the index array 0..n-1 so that every entry row is expanded. For
                    // example, three rows give {0, 1, 2}.
                    int[] indexs = new int[treeEntryEntity.size()];
                    for (int i = 0; i < treeEntryEntity.size(); i++) {
                        indexs[i] = i;
                    }
                    orgTreeEntryGrid.expand(indexs);
                }
            });
        }
    }

    /**
     * Only the schema tree gets a node-click listener, so clicking an organisation node never
     * reloads a schema. All three trees get lazy child loading and check events.
     * fireClickSchemaTree calls this again before simulating a click.
     */
    private void registerTreeListener(TreeView treeView) {
        if (treeView == null) {
            return;
        }

        if (OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE.equals(treeView.getKey())) {
            treeView.addTreeNodeClickListener(this);
        }

        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeCheckListener(this);
    }

    /**
     * When no cached schema root exists, this builds the schema tree. Otherwise the tree is kept:
     * both cascade switches are turned off, the search boxes are cleared, and, if a delete left a
     * pending node, a click is fired on the tree's current focus node before the pending key is
     * removed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        TreeNode schemaRootNode =
            getRootNodeFromCache(OrgViewSchemaBaseFormPlugin.CACHE_SCHEMA_TREE_ROOTNODE);
        if (schemaRootNode == null) {
            initAfterCreateNewData();
        } else {
            choseChildNode(AP_BIZ_UNIT_TREE, Boolean.FALSE);
            choseChildNode(AP_BIZ_VIEW_TREE, Boolean.FALSE);
            clearSearchText();
            String nodeId = getPageCache().get(AFTER_DELETE_CLICK_NODE);
            if (StringUtils.isNotBlank(nodeId)) {

                TreeView schemaTree = (TreeView)getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
                Map<String, Object> focusNode = schemaTree.getTreeState().getFocusNode();
                if (focusNode != null) {
                    // The click uses the focus node from the tree state, which
                    // afterDeleteOperation had moved. The cached AFTER_DELETE_CLICK_NODE value
                    // only acts as a non-blank trigger.
                    fireClickSchemaTree(schemaTree, focusNode.get("parentid").toString(),
                        focusNode.get("id").toString());
                }

                getPageCache().remove(AFTER_DELETE_CLICK_NODE);
            }
        }
    }

    /**
     * In VIEW status, the left split panel and the edit button are hidden and the organisation
     * detail entry is filled. In every status, the number field is enabled only for data not
     * loaded from the database, so a saved schema keeps its number.
     */
    @Override
    public void afterBindData(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof BaseView) {
            BaseView baseView = (BaseView)source;
            BillShowParameter formShowParameter = (BillShowParameter)baseView.getFormShowParameter();

            // 查看页面
            if (OperationStatus.VIEW == formShowParameter.getStatus()) {
                // 视图查看页面，隐藏左边树，展示视图明细
                SplitContainer sc = (SplitContainer)this.getControl("splitcontainerap");
                sc.hidePanel(SplitDirection.left, true);
                getView().setVisible(Boolean.FALSE, new String[] {BTN_EDIT});
                viewDetail();
            }
            // 已保存的数据不允许修改编号
            boolean isComeFromDataBase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            getView().setEnable(Boolean.valueOf(!isComeFromDataBase), new String[] {"number"});
        }

    }

    /**
     * Fills the read-only tree entry from bos_org rows whose structure.view equals the current
     * primary key, sorted by the organisation-tree order fields. Rows are rebuilt in one batch
     * between beginInit and endInit, then the grid is refreshed, its first level is expanded, and
     * both change flags are cleared so that viewing does not count as an edit. It returns at once
     * when the form has no tree entry property.
     */
    private void viewDetail() {
        if (this.getModel().getProperty(ORG_TREE_ENTRY_ENTITY) == null) {
            return;
        }
        this.getView().setEnable(Boolean.FALSE, "fieldsetpanelap");

        final TreeEntryGrid orgTreeEntryGrid = (TreeEntryGrid)this.getControl(ORG_TREE_ENTRY_ENTITY);
        orgTreeEntryGrid.collapse(0);

        QFilter viewFilter =
            new QFilter("structure.view", "=", Long.parseLong(getPkValue().toString()));
        // With "isshowdisabled" unchecked, rows must be enabled and not frozen. When it is
        // checked, both conditions are dropped and every row of the view is shown.
        if (!(boolean)getModel().getValue("isshowdisabled")) {
            viewFilter = viewFilter.and(new QFilter("enable", "=", Boolean.TRUE));
            viewFilter = viewFilter.and(new QFilter("structure.isfreeze", "=", Boolean.FALSE));
        }
        QFilter[] filters = new QFilter[] {viewFilter};
        String selectFields =
            "id,structure.viewparent parent,number,name,orgpattern.name orgpattern,orgpattern.patterntype orgpatterntype,enable,"
                + "structure.isfreeze isfreeze";
        String orderBy = OrgUtils.getOrgTreeOrderByFields("");
        // The order-by field list is merged into the select list through getOrgSelectFields, and
        // the same list is then split on commas to sort the dataset.
        selectFields = OrgUtils.getOrgSelectFields(selectFields, orderBy);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            "OrgViewSchemaBaseFormPlugin.viewDetail.count", "bos_org",
            selectFields, filters, "")) {

            try (DataSet orderDataSet = dataSet.orderBy(orderBy.split(","))) {
                getModel().beginInit();
                // 加载页面数据
                getModel().deleteEntryData(ORG_TREE_ENTRY_ENTITY);
                TableValueSetter vs = new TableValueSetter(new String[] {"id", "pid", "orgname",
                    "orgnumber", "orgpatternname", "orgpatterntype", "orgenable", "isfreeze"});
                for (Row orgStructObj : orderDataSet) {
                    vs.addRow(new Object[] {orgStructObj.get("id"), orgStructObj.get("parent"),
                        orgStructObj.get("name"), orgStructObj.get("number"),
                        orgStructObj.get("orgpattern"), orgStructObj.get("orgpatterntype"),
                        orgStructObj.get("enable"),
                        orgStructObj.getBoolean("isfreeze") ? "1" : "0"});
                }
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(ORG_TREE_ENTRY_ENTITY, vs);
                getModel().endInit();
            }
        }
        this.getView().updateView(ORG_TREE_ENTRY_ENTITY);
        // 展开第一层
        orgTreeEntryGrid.expandOne(0);
        // Clears both the cached flag and the model flag, because isViewSchemaChanged treats
        // either one as unsaved work.
        this.getPageCache().remove(OrgViewSchemaBaseFormPlugin.IS_DATA_CHANGED_FLAG);
        this.getModel().setDataChanged(false);
    }

    /**
     * Subclass entry point for first-time setup. By default it only builds the schema tree, which
     * in turn clicks the first schema found.
     */
    public void initAfterCreateNewData() {
        // 初始化方案树
        initSchemaTree();
    }

    /**
     * 搜索
     * 
     * @param evt
     */
    public void search(SearchEnterEvent evt) {
        // The org search box works on the source tree, using the reference schema id. Every other
        // box, including the schema-tree box "searchap", works on the target tree, using the
        // current primary key. The lazy tree is searched, existing selections are cleared, and the
        // matched node ids are cached as the new selection, cascading to children when the
        // matching check-children switch is on.
        String searchText = evt.getText();

        Search search = (Search)evt.getSource();

        OrgSourceTreeView orgTreeView;
        String viewId;
        TreeView treeView;
        TreeNode rootNode;
        String checkChildKey;
        if (ORG_SEARCHAP.equals(search.getKey())) {
            orgTreeView = this.getOrgSourceTreeView();
            treeView = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_BIZ_UNIT_TREE);
            viewId = getLeftOriginalViewSchemaId();
            rootNode = orgTreeView.getRootNode();
            checkChildKey = IS_CHECK_UNIT_CHILD;
        } else {
            orgTreeView = this.getOrgTargetTreeView();
            treeView = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_BIZ_VIEW_TREE);
            viewId = getPkValue().toString();
            rootNode = orgTreeView.getRootNode();
            checkChildKey = IS_CHECK_VIEW_CHILD;
        }

        // 在延迟加载的组织树中搜索
        OrgTreeSearchParam searchParam =
            new OrgTreeSearchParam(searchText, this.getView(), treeView, rootNode,
                Long.parseLong(viewId));
        searchParam.setQueryBeforeExpend(true);
        OrgTreeUtils.searchFromLazyOrgTree(searchParam);
        orgTreeView.unSelectAll();
        orgTreeView.cacheSelectNodes(searchParam.getCheckNodeIds(),
            (boolean)this.getModel().getValue(checkChildKey));
    }

    // 获取左树参考的视图方案
    private String getLeftOriginalViewSchemaId() {
        // Returns the id of the reference schema chosen on the page. When none is set, it falls
        // back to getLeftTreeViewSchemaId, which is "15" unless a subclass overrides it.
        DynamicObject originalViewObj = (DynamicObject)this.getModel().getValue(ORIGINAL_VIEWSCHEMA);
        return originalViewObj == null ? this.getLeftTreeViewSchemaId()
            : originalViewObj.getString("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // The cached flag is read before the branches run because viewDetail removes it.
        // updateDataChanged therefore sees the state as it was before this change.
        boolean cacheDataChanged = isCacheDataChanged();
        if (IS_CHECK_UNIT_CHILD.equals(proName)) {
            // The new value of the first change-set entry switches cascading in the tree metadata.
            // When it is switched on, the nodes already selected are selected again with cascade.
            this.choseChildNode(AP_BIZ_UNIT_TREE, (boolean)e.getChangeSet()[0].getNewValue(),
                this.getOrgSourceTreeView());
        }

        else if (IS_CHECK_VIEW_CHILD.equals(proName)) {
            this.choseChildNode(AP_BIZ_VIEW_TREE, (boolean)e.getChangeSet()[0].getNewValue(),
                this.getOrgTargetTreeView());
        }
        // 视图明细：是否显示停用
        else if ("isshowdisabled".equals(proName)) {
            viewDetail();
        }
        // 是否显示停用的组织
        else if ("isshowdisablednode".equals(proName)) {
            // 存在修改过的数据，显示弹出框，是否确定刷新
            if (cacheDataChanged) {
                // With unsaved tree edits, a refresh needs confirmation. The confirmCallBack
                // rebuilds the target tree on Yes, or puts the checkbox back through
                // setValueInInit otherwise.
                getView().showConfirm(ResManager.loadKDString("刷新当前视图将不保存修改的内容。确定刷新吗？",
                    "OrgViewSchemaBaseFormPlugin_13", "bos-org-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("isshowdisablednode"));
            } else {
                getOrgTargetTreeView().initTree();
            }
        }
        // 更新数据修改标记
        updateDataChanged(cacheDataChanged);
    }

    /**
     * 缓存中的修改标记
     * 
     * @return
     */
    private boolean isCacheDataChanged() {
        return "1".equals(getPageCache().get(IS_DATA_CHANGED_FLAG));
    }

    /**
     * 更新视图方案的修改标记
     * 
     * @param cacheDataChanged
     */
    private void updateDataChanged(boolean cacheDataChanged) {
        // When the cached flag was already set, the model's dirty state is left alone. Otherwise
        // the UI-only properties (the two cascade switches, both show-disabled toggles, the
        // reference schema and the business type) are removed through the iterator of the entity
        // state's changed-property set, and the model is marked dirty only if something else
        // remains. For example, toggling just isshowdisablednode empties the set and sets the
        // data-changed flag to false.
        if (cacheDataChanged) {
            return;
        }
        Iterable<IDataEntityProperty> bizChangedProperties =
            getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
        Iterator<IDataEntityProperty> iterator = bizChangedProperties.iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty prop = iterator.next();
            String propName = prop.getName();
            if (Objects.equals(IS_CHECK_UNIT_CHILD, propName) || Objects.equals(IS_CHECK_VIEW_CHILD, propName)
                || Objects.equals("isshowdisabled", propName)
                || Objects.equals("isshowdisablednode", propName)
                || Objects.equals(ORIGINAL_VIEWSCHEMA, propName)
                || Objects.equals(TREE_TYPE_ID, propName)) {
                iterator.remove();
            }
        }
        boolean dataChanged = bizChangedProperties.iterator().hasNext();
        getModel().setDataChanged(dataChanged);
    }

    private void choseChildNode(String treeViewKey, Boolean chose) {
        // Passes no tree wrapper, so only the cascade metadata changes and no nodes are selected
        // again.
        choseChildNode(treeViewKey, chose, null);
    }

    private void choseChildNode(String treeViewKey, Boolean chose, OrgSourceTreeView treeView) {
        // 业务单元树形：同步全选下级的勾选
        Map<String, Object> treeProMap = new HashMap<>(1);
        // Children follow the given cascade value while parent cascading is always off. Checking a
        // node can therefore tick its children but never its parents.
        treeProMap.put("ccn", chose);// checkchildnodes
        treeProMap.put("cpn", Boolean.FALSE);// checkparentnodes

        getView().updateControlMetadata(treeViewKey, treeProMap);
        // Only when cascading is turned on and a wrapper is given are the already-selected nodes
        // selected again with cascade, under a loading indicator, so their descendants become
        // checked too.
        if (chose && treeView != null) {
            BaseMessageUtils.showLoading(getView(), () -> {
                List<String> selectedNodes = treeView.getSelectedNodes();
                treeView.selectNodes(selectedNodes, true);
            });
        }
    }

    protected void initDataModel() {
        // The id "0" skips the database lookup in load, so the model receives the fields of a
        // blank bos_org_viewschema object.
        this.load("0");
    }

    protected void load(String schemaId) {
        DynamicObject viewObj = null;
        // 带\（treetype\id）的为业务类型节点Id
        if (!"0".equals(schemaId) && schemaId.indexOf("\\") == -1) {
            viewObj =
                BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemaId),
                    "bos_org_viewschema");
        }
        if (viewObj == null) {
            viewObj = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        }

        this.getModel().setValue("id", viewObj.getPkValue());
        this.getModel().setValue("number", viewObj.get("number"));
        this.getModel().setValue("name", viewObj.get("name"));
        this.getModel().setValue("treetype", viewObj.get("treetype"));
        this.getModel().setValue("enable", viewObj.get("enable"));
        this.getModel().setValue("isdefault", viewObj.get("isdefault"));
        // The business-type id comes from the schema itself, unless the id is a business-type node
        // id. For example, "abc\100" sets treetypeid to "100" while the other fields come from a
        // blank object.
        if (schemaId.indexOf("\\") == -1) {
            this.getModel().setValue(TREE_TYPE_ID, viewObj.get("treetypeid"));
        } else {
            this.getModel().setValue(TREE_TYPE_ID, StringUtils.substringAfterLast(schemaId, "\\"));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // A guard for each toolbar item that may cancel the click. When not cancelled, the item's
        // own action goes ahead; for bar_new that is itemClick, which creates the schema.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_new":
                this.clickAddButton(evt);
                break;
            case "bar_save":
                this.clickSaveButton(evt);
                break;
            case "bar_delete":
                this.clickDeleteButton(evt);
                break;
            case BTN_VIEW:
                this.clickViewButton(evt);
                break;
            default:
                break;
        }
    }

    private void clickAddButton(BeforeItemClickEvent evt) {
        // Only one unsaved new schema may exist at a time. Its generated id stays in
        // CACHE_NEW_SCHEMA_ID until it is saved or discarded.
        if (getPageCache().get(OrgViewSchemaBaseFormPlugin.CACHE_NEW_SCHEMA_ID) != null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先保存当前的新建方案。", "OrgViewSchemaBaseFormPlugin_2", "bos-org-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 存在修改过的数据，显示弹出框，是否确定新建方案
        if (isViewSchemaChanged()) {
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("saveWhenNew", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存",
                "OrgViewSchemaBaseFormPlugin_3", "bos-org-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接新建",
                "OrgViewSchemaBaseFormPlugin_4", "bos-org-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString(
                "检测到您有更改内容，是否不保存直接新建方案？\r\n 若不保存，将丢失这些更改。", "OrgViewSchemaBaseFormPlugin_5", "bos-org-formplugin",
                new Object[0]);
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            evt.setCancel(true);
            return;
        }
    }

    private void clickSaveButton(BeforeItemClickEvent evt) {
        // 树形类型不允许为空
        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
        // getSchemaId returns "0" when the schema root is focused, which has no business type, so
        // saving there is refused. It throws KDBizException when no schema can be resolved.
        String schemaId = getSchemaId(schemaTree);
        if ("0".equals(schemaId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择业务职能类型。", "OrgViewSchemaBaseFormPlugin_6", "bos-org-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // 是否全部移除：树形没有根结点，且原先包含组织，则确认后再保存
        OrgTargetTreeView orgTargetTreeView = getOrgTargetTreeView();
        TreeNode rootNode = orgTargetTreeView.getRootNode();
        // An empty target tree with no initial nodes lets the save go ahead untouched. An empty
        // tree that started with organisations needs confirmation; Yes re-invokes "save" from
        // confirmCallBack, after which beforeDoSaveOperation sends a delete-all change set.
        if (rootNode == null) {
            LinkedHashMap<String, String> initialNodes = orgTargetTreeView.getAllInitialNodes();
            if (CollectionUtils.isEmpty(initialNodes)) {
                return;
            }

            this.getView().showConfirm(
                ResManager.loadKDString("确定移除全部组织吗？", "OrgViewSchemaBaseFormPlugin_15", "bos-org-formplugin",
                    new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clickSaveButton"));
            evt.setCancel(true);
            return;
        }
    }

    private void clickDeleteButton(BeforeItemClickEvent evt) {

        // 删除新建的方案
        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
        String curSchemaId = this.getSchemaId(schemaTree);
        String newSchemaId = getPageCache().get(CACHE_NEW_SCHEMA_ID);
        // An unsaved new schema exists only in the page and the tree. Confirming its deletion goes
        // to deleteNewSchemaNode through the "deleteNewSchema" callback, and no server delete runs
        // because the click is cancelled.
        if (StringUtils.isNotBlank(newSchemaId) && newSchemaId.equals(curSchemaId)) {
            this.getView()
                .showConfirm(
                    ResManager.loadKDString("确定删除当前新建方案吗？", "OrgViewSchemaBaseFormPlugin_8",
                        "bos-org-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("deleteNewSchema", this));
            evt.setCancel(true);
            return;
        }

        // 被引用的方案不允许删除
        String msg = OrgViewSchemaRefrenceChecker.isRefrenced(Collections.singletonList(Long.valueOf(curSchemaId)), true);
        if (StringUtils.isNotBlank(msg)) {
            this.getView().showTipNotification(msg);
            evt.setCancel(true);
            return;
        }
    }

    private void clickViewButton(BeforeItemClickEvent evt) {
        // 存在修改过的数据，显示弹出框，是否确定切换
        boolean isDataChanged =
            this.isViewSchemaChanged()
                || StringUtils.isNotBlank(getPageCache().get(CACHE_NEW_SCHEMA_ID));
        if (isDataChanged) {
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener(VIEW_TAB_ACTIVE, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存",
                "OrgViewSchemaBaseFormPlugin_3", "bos-org-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接切换",
                "OrgViewSchemaBaseFormPlugin_22", "bos-org-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString(
                "检测到您有更改内容，是否不保存直接切换页面？\r\n 若不保存，将丢失这些更改。", "OrgViewSchemaBaseFormPlugin_24",
                "bos-org-formplugin", new Object[0]);
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            evt.setCancel(true);
        }
    }

    public String getSchemaId(TreeView schemaTree) {
        // Falls back to the first schema under the first business type in the cached tree, and
        // focuses it as a side effect. The focus id may also be "0" or a business-type id
        // "treetype\id"; callers check for those.
        String schemaId = schemaTree.getTreeState().getFocusNodeId();
        if (StringUtils.isNotBlank(schemaId)) {
            return schemaId;
        }
        TreeNode rootNode = getRootNodeFromCache(OrgViewSchemaBaseFormPlugin.CACHE_SCHEMA_TREE_ROOTNODE);
        if (rootNode != null) {
            List<TreeNode> bizChildren = rootNode.getChildren();
            if (Utils.isListNotEmpty(bizChildren)) {
                TreeNode bizNode = bizChildren.get(0);
                List<TreeNode> viewChildren = bizNode.getChildren();
                if (Utils.isListNotEmpty(viewChildren)) {
                    TreeNode viewNode = viewChildren.get(0);
                    schemaId = viewNode.getId();
                    schemaTree.focusNode(viewNode);
                }
            }
        }

        if (StringUtils.isBlank(schemaId)) {
            throw new KDBizException(
                ResManager.loadKDString("请选择一个视图方案。", "OrgViewSchemaBaseFormPlugin_9", "bos-org-formplugin", new Object[0]));
        }
        return schemaId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only bar_new does work after the click; it runs only when beforeItemClick did not cancel
        // the click.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_new":
                addNewViewSchema();
                break;
            default:
                break;
        }
    }

    /**
     * 新建管控方案
     */
    private void addNewViewSchema() {
        // 上次点击的方案树节点
        String lastClickNodeId = getPageCache().get(LASTTIME_CLICK_NODE);
        // A new schema is placed under the business type of the last clicked schema-tree node, so
        // one must have been clicked before.
        if (StringUtils.isBlank(lastClickNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择一个视图方案。", "OrgViewSchemaBaseFormPlugin_9", "bos-org-formplugin", new Object[0]));
            return;
        }

        // The reference schema is read before initDataModel and written back after it, so the new
        // schema keeps the reference chosen on the page.
        Object originalView = this.getModel().getValue(ORIGINAL_VIEWSCHEMA);
        this.initDataModel();
        // 基础方案：为页面选择的参考方案
        this.getModel().setValue(ORIGINAL_VIEWSCHEMA, originalView);

        // A real id is taken from the ORM sequence up front, so the tree node, the target tree
        // wrapper and later the save all share it. Caching it marks the schema as new and unsaved.
        String newSchemaId = String.valueOf(ORM.create().genLongId("bos_org_viewschema"));
        this.getModel().setValue("id", newSchemaId);

        getPageCache().put(CACHE_NEW_SCHEMA_ID, newSchemaId);
        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
        String parentId;
        TreeNode schemaRootNode =
            this.getRootNodeFromCache(OrgViewSchemaBaseFormPlugin.CACHE_SCHEMA_TREE_ROOTNODE);
        // A schema id without a backslash is resolved to its business-type parent through the
        // cached tree, returning silently if it is missing. A business-type id is used as the
        // parent directly. For example, parent "abc\100" gives treetype "abc" and treetypeid
        // "100".
        if (lastClickNodeId.indexOf("\\") == -1) {
            // 上次点击的是视图方案结点
            TreeNode focusNode = OrgTreeUtils.getNode(schemaRootNode, lastClickNodeId);
            if (focusNode == null) {
                return;
            }
            parentId = focusNode.getParentid();
        } else {
            parentId = lastClickNodeId;
        }

        String treetype = StringUtils.substringBeforeLast(parentId, "\\");
        this.getModel().setValue("treetype", treetype);

        // 设置业务职能类型
        String treetypeid = StringUtils.substringAfterLast(parentId, "\\");
        this.getModel().setValue(TREE_TYPE_ID, treetypeid);

        TreeNode newSchemaNode = new TreeNode(parentId, newSchemaId, NEW_SCHEMA_DEFAULT_NAME);
        schemaTree.addNode(newSchemaNode);

        // 调用方案节点的点击事件刷新右侧界面
        schemaTreeNodeClick(parentId, newSchemaId, true, false);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The add and remove buttons do their work inside isAddAble and isDeleteAble, and cancel
        // the click when those return false. The control-unit buttons are only validated here; the
        // actual update runs after confirmation in confirmCallBack.
        Object src = evt.getSource();
        if (!(src instanceof Button)) {
            return;
        }
        String itemKey = ((Button)src).getKey();
        switch (itemKey) {
            case "btn_leveladd":
                if (!this.isAddAble(false)) {
                    evt.setCancel(true);
                }
                break;
            case "btn_orderadd":
                if (!this.isAddAble(true)) {
                    evt.setCancel(true);
                }
                break;
            case "btn_deletenode":
                if (!this.isDeleteAble()) {
                    evt.setCancel(true);
                }
                break;
            case BTN_SETCTRLUNIT:
            case BTN_DELCTRLUNIT:
                if (!isCtrlUnitModifyAble()) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 往视图中添加组织
     * 
     * @param isAddByOrder
     * 
     * @return true添加成功，false添加失败
     */
    private boolean isAddAble(boolean isAddByOrder) {
        // 1、获取选择的组织
        OrgSourceTreeView srcTreeView = getOrgSourceTreeView();
        // Validates and also performs the add. Source selections must be non-empty. When the
        // target already has a root, exactly one target node must be checked and becomes the
        // parent. When the target is empty, exactly one source node may be added, and it becomes
        // the root with parent "". For example, two checked target nodes show the count message
        // with 2 and nothing is added.
        List<String> selectedNodes = srcTreeView.getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedNodes)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请从左树选择要添加的组织。", "OrgViewSchemaBaseFormPlugin_10", "bos-org-formplugin", new Object[0]));
            return false;
        }

        // 选择的上级
        String parentId = "";
        OrgTargetTreeView targetTreeView = getOrgTargetTreeView();
        boolean hasTargetRootNode = targetTreeView.getRootNode() != null;
        List<String> targetSelectedNodes = targetTreeView.getSelectedNodes();
        int targetSelectedCount =
            CollectionUtils.isEmpty(targetSelectedNodes) ? 0 : targetSelectedNodes.size();
        if (hasTargetRootNode) {
            // 2、选择树形的父节点（上级组织）：必须选择一个
            if (targetSelectedCount == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请从右树选择一个组织作为上级。", "OrgViewSchemaBaseFormPlugin_11", "bos-org-formplugin",
                        new Object[0]));
                return false;
            }
            // 2、选择树形的父节点（上级组织）：超过一个不允许
            if (targetSelectedCount > 1) {
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请从右树选择一个组织作为上级，当前已选数量：%s",
                        "OrgViewSchemaBaseFormPlugin_12", "bos-org-formplugin", new Object[0]),
                        targetSelectedCount));
                return false;
            }
            // 3、父节点默认为选择的组织
            parentId = targetSelectedNodes.get(0);
        }
        // 右树没有根节点，只允许添加一个组织为根节点
        else {
            int srcSelectedCount = selectedNodes.size();
            if (srcSelectedCount != 1) {
                this.getView().showTipNotification(
                    String.format(
                        ResManager.loadKDString("请先从左树选择一个组织添加为根组织，当前已选数量：%s",
                            "OrgViewSchemaBaseFormPlugin_25", "bos-org-formplugin", new Object[0]),
                        srcSelectedCount));
                return false;
            }
        }

        // 4、添加到右侧树下
        targetTreeView.addNodes(srcTreeView, parentId, !isAddByOrder);

        // 5、将选择的节点去除勾选
        srcTreeView.unSelectAll();

        // 6、数据已被修改
        this.setViewSchemaChangedFlag(true);
        return true;
    }

    /**
     * 从视图表删除指定的组织数据，同时保持树形结构
     * 
     * @return true删除成功，false删除失败
     */
    private boolean isDeleteAble() {
        // 1、获取树上选中的节点数据，若无则不允许执行删除操作
        OrgTargetTreeView targetTreeView = this.getOrgTargetTreeView();
        // Copied because getAllDeleteNode removes entries from the list it receives, and the
        // selection returned by the tree wrapper must not be consumed.
        List<String> selectedNodes = new ArrayList<String>(targetTreeView.getSelectedNodes());
        if (CollectionUtils.isEmpty(selectedNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请从右树选择需要移除的组织。",
                "OrgViewSchemaBaseFormPlugin_14", "bos-org-formplugin", new Object[0]));
            return false;
        }
        // 2、参考方案：不能移除根节点
        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
        String schemaId = getSchemaId(schemaTree);

        // 树根节点
        TreeNode rootNode = targetTreeView.getRootNode();
        // Runs before descendants are gathered, so selecting the root of schema "15" is refused
        // even if the subclass veto would allow it.
        if (!isRootNodeDeleteAble(rootNode, selectedNodes, schemaId)) {
            return false;
        }

        // 3、获取所有选择节点的ID
        int count = selectedNodes.size();
        List<String> allDeleteNodeIds = new ArrayList<>(count);
        // Expands the selection to whole subtrees, and only then lets isViewDeleteAble veto the
        // full list, descendants included.
        getAllDeleteNode(rootNode, selectedNodes, allDeleteNodeIds);

        // 4、决定当前节点是否允许删除
        if (!isViewDeleteAble(allDeleteNodeIds)) {
            return false;
        }

        // 5、移除树形结构
        targetTreeView.deleteNodes(allDeleteNodeIds);

        // 6、数据已被修改
        this.setViewSchemaChangedFlag(true);
        return true;

    }

    /**
     * 判断根组织是否允许被删除
     * 
     * @param rootNode 将要操作的树根节点
     * @param selectedNodes 选择的节点
     * @param schemaId 方案ID
     * @return true允许删除；false不允许删除
     */
    private boolean isRootNodeDeleteAble(TreeNode rootNode, List<String> selectedNodes,
        String schemaId) {

        // Only schema "15" protects its root. Other schemas may lose their root, which leaves an
        // empty target tree that clickSaveButton asks about before saving.
        boolean deleteAble = true;
        if ("15".equals(schemaId) && selectedNodes.contains(rootNode.getId())) {
            deleteAble = false;
        }
        if (!deleteAble) {
            this.getView().showTipNotification(OrgMessage.getMessage("M00154"));
        }
        return deleteAble;
    }

    /**
     * 获取删除列表（包含所选节点的下级节点）
     */
    private void getAllDeleteNode(TreeNode rootNode, List<String> selectedNodes,
        List<String> allDeleteNodeIds) {
        // Recursive and destructive on selectedNodes: each call takes the first id, adds that node
        // and all its descendants, then drops those ids from the remaining selection so nested
        // selections are not walked twice. For example, with [A, C] where C sits under A, the
        // first call adds A, B and C, removes C, and the next call finds the list empty.
        if (CollectionUtils.isEmpty(selectedNodes)) {
            return;
        }
        String nodeId = selectedNodes.remove(0);
        TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
        if (node == null) {
            return;
        }
        // 将当前节点及其下级节点都添加到删除列表
        OrgTreeUtils.getAllNodeId(node, true, allDeleteNodeIds);
        selectedNodes.removeAll(allDeleteNodeIds);
        getAllDeleteNode(rootNode, selectedNodes, allDeleteNodeIds);
    }

    /**
     * 管控单元设置/取消：管控视图可以设置
     */
    private boolean isCtrlUnitModifyAble() {
        // 判断是否存在勾选的组织
        if (CollectionUtils.isEmpty(this.getOrgTargetTreeView().getSelectedNodes())) {
            this.getView().showTipNotification(OrgMessage.getMessage("M00182"));
            return false;
        }
        // 方案是否有未保存的数据变动
        boolean isDataChanged = true;
        IPageCache pageCache = this.getPageCache();
        if (StringUtils.isBlank(pageCache.get(OrgViewSchemaBaseFormPlugin.CACHE_NEW_SCHEMA_ID))
            && (!isViewSchemaChanged() || "0".equals(pageCache.get(LASTTIME_CLICK_NODE)))) {
            isDataChanged = false;
        }
        if (isDataChanged) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("当前视图方案存在更新内容，请先保存。", "OrgViewSchemaBaseFormPlugin_16",
                        "bos-org-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 是否可以执行删除操作
     * 
     * @param allDeleteNodeIds 将要删除的节点Id包含下级的节点
     * @return true允许删除；false不允许删除
     */
    public boolean isViewDeleteAble(List<String> allDeleteNodeIds) {
        // 若有其他逻辑判断，由子类实现
        return true;
    }

    @Override
    public void click(EventObject evt) {
        // The uncheck buttons clear the source or target selection directly. The control-unit
        // buttons only open a confirmation whose callback id matches the button key, and
        // updateCtrlUnit runs on Yes.
        Object src = evt.getSource();
        if (!(src instanceof Button)) {
            return;
        }
        String itemKey = ((Button)src).getKey();
        switch (itemKey) {
            case "btn_uncheckunit":
                getOrgSourceTreeView().unSelectAll();
                return;
            case "btn_uncheckview":
                getOrgTargetTreeView().unSelectAll();
                return;
            case BTN_SETCTRLUNIT:
                getView().showConfirm(
                    ResManager.loadKDString("所选组织设置为管控单元后，它原先使用的分配型数据将不可再使用，如需使用需要手工从创建组织重新分配。涉及所有使用该控制视图的基础资料，历史单据不受影响。是否继续？",
                        "OrgViewSchemaBaseFormPlugin_26", "bos-org-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_SETCTRLUNIT, this));
                break;
            case BTN_DELCTRLUNIT:
                getView().showConfirm(
                    ResManager.loadKDString("所选组织取消管控单元后，它使用的基础资料将和直接上级管控单元保持一致，新增单据不可使用该组织创建的基础资料。涉及所有使用该控制视图的基础资料，历史单据不受影响。是否继续？",
                        "OrgViewSchemaBaseFormPlugin_27", "bos-org-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELCTRLUNIT, this));
                break;
            default:
                break;
        }
    }

    private void updateCtrlUnit(boolean isAddCtrlUnit) {
        // Nothing happens without a target root. Selected orgs already in the requested state are
        // reported as pre-check errors and skipped. The rest become OrgParam entries sent in one
        // addOrUpdate call, and the combined result is shown before the target tree is rebuilt if
        // anything succeeded.
        OrgTargetTreeView orgTargetTreeView = getOrgTargetTreeView();
        // 是否有树形结构存在
        TreeNode rootNode = orgTargetTreeView.getRootNode();
        if (rootNode == null) {
            return;
        }
        // 选择的组织
        List<String> selectedIds = orgTargetTreeView.getSelectedNodes();

        Map<Long, OperateErrorInfo> ctrlUnitOperateErrorInfo =
            getCtrlUnitOperateErrorInfo(isAddCtrlUnit, selectedIds);
        List<TreeNode> selectedNodes = new ArrayList<>(selectedIds.size());
        for (String nodeId : selectedIds) {
            // 前置校验不通过的组织，不进行处理
            if (ctrlUnitOperateErrorInfo.containsKey(Long.valueOf(nodeId))) {
                continue;
            }
            // Ids not found in the target tree are dropped without an error, though they still
            // count in the bill count set below.
            TreeNode treeNode = orgTargetTreeView.getRootNode().getTreeNode(nodeId);
            if (treeNode != null) {
                selectedNodes.add(treeNode);
            }
        }
        // 注册业务数据
        List<OrgParam> orgParamList = new ArrayList<>(selectedNodes.size());
        for (TreeNode node : selectedNodes) {
            OrgParam orgParam = new OrgParam();
            orgParamList.add(orgParam);
            orgParam.setId(Long.parseLong(node.getId()));
            long parentId = 0;
            // A root node has a blank parent, which is sent as parent id 0.
            if (StringUtils.isNotBlank(node.getParentid())) {
                parentId = Long.parseLong(node.getParentid());
            }
            TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
            orgParam.setMultiViewMap(multiViewMap);

            OrgDutyView orgDutyView = new OrgDutyView(parentId);
            Map<String, Object> propertyMap = new HashMap<>(1);
            propertyMap.put("isctrlunit", isAddCtrlUnit);
            orgDutyView.setPropertyMap(propertyMap);
            // One view entry per organisation, keyed by the current schema's number and carrying
            // only the isctrlunit value.
            multiViewMap.put((String)this.getModel().getValue("number"), orgDutyView);
        }

        // 注册（更新）组织
        OrgUnitServiceHelper.addOrUpdate(orgParamList);

        // 返回信息
        OperationResult orgOperationResult = new OperationResult();
        // The bill count is the full selection, so pre-check failures and dropped ids appear in
        // the total alongside the successes and per-org failures.
        orgOperationResult.setBillCount(selectedIds.size());
        orgOperationResult
            .setMessage(ResManager.loadKDString("保存成功。", "OrgViewSchemaBaseFormPlugin_21", "bos-org-formplugin", new Object[0]));

        // 前置校验不通过的
        for (Map.Entry<Long, OperateErrorInfo> errorInfoEntry : ctrlUnitOperateErrorInfo.entrySet()) {
            orgOperationResult.addErrorInfo(errorInfoEntry.getValue());
        }
        // 成功或失败的
        for (OrgParam orgParam : orgParamList) {
            if (orgParam.isSuccess()) {
                orgOperationResult.getSuccessPkIds().add(orgParam.getId());
            } else {
                // 操作失败的返回信息
                OperateErrorInfo errorInfo =
                    new OperateErrorInfo(null, ErrorLevel.Error, orgParam.getId());
                errorInfo.setMessage(orgParam.getMsg());
                orgOperationResult.addErrorInfo(errorInfo);
            }
        }
        // A plain success toast appears only when the result is successful with no errors of any
        // kind; otherwise the full result dialog lists the per-organisation messages.
        if (orgOperationResult.isSuccess()
            && CollectionUtils.isEmpty(orgOperationResult.getAllErrorOrValidateInfo())) {
            this.getView().showSuccessNotification(orgOperationResult.getMessage());
        } else {
            this.getView().showOperationResult(orgOperationResult);
        }

        if (!orgOperationResult.getSuccessPkIds().isEmpty()) {
            // 只有请求成功，才会刷新界面
            orgTargetTreeView.initTree();
        }
    }

    /**
     * 预处理：查询不允许设置/取消管控单元的组织
     * 
     * @return Key:组织，Value:操作错误消息
     * @param selectedIds
     */
    private Map<Long, OperateErrorInfo> getCtrlUnitOperateErrorInfo(boolean isAddCtrlUnit,
        List<String> selectedIds) {
        // Returns errors for selected orgs whose structure row under the current view already has
        // isctrlunit equal to the requested value. For example, setting org 7 when it is already a
        // control unit yields an M00186 error naming it, and updateCtrlUnit skips 7. Node ids must
        // parse as longs.
        List<Long> orgIds = new ArrayList<>(selectedIds.size());
        for (String nodeId : selectedIds) {
            orgIds.add(Long.valueOf(nodeId));
        }

        Map<Long, OperateErrorInfo> errorInfoMap = new HashMap<>(orgIds.size());
        QFilter viewFilter = new QFilter("view", "=", getPkValue());
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter ctrlUnitFilter = new QFilter("isctrlunit", "=", isAddCtrlUnit);

        QFilter[] filters = new QFilter[] {viewFilter, orgFilter, ctrlUnitFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            "OrgViewSchemaBaseFormPlugin.getCtrlUnitOperateErrorInfo",
            "bos_org_structure", "org,org.name name", filters, "")) {
            for (Row row : dataSet) {
                Long orgId = row.getLong("org");
                OperateErrorInfo errorInfo = new OperateErrorInfo(null, ErrorLevel.Error, orgId);
                if (isAddCtrlUnit) {
                    errorInfo.setMessage(OrgMessage.getMessage("M00186", new Object[] {row.getString("name")}));
                } else {
                    errorInfo.setMessage(OrgMessage.getMessage("M00187", new Object[] {row.getString("name")}));
                }
                errorInfoMap.put(orgId, errorInfo);
            }
        }

        return errorInfoMap;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Every Yes answer clears the search boxes and search caches first, since each branch
        // reloads or reshapes a tree.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            clearSearchText();
            switch (callBackId) {
                case "saveWhenNew":
                    addNewViewSchema();
                    break;
                case SAVE_WHEN_CLICK_NODE:
                    // Both callbacks discard any unsaved new schema and then click the focused
                    // node, so the clicked schema loads without a further prompt.
                    deleteNewSchemaNode(true);
                    break;
                case "deleteNewSchema":
                    deleteNewSchemaNode(true);
                    break;
                case VIEW_TAB_ACTIVE:
                    // Discards the new schema without firing a click, then switches tabs; the
                    // tab-select handler does the reload.
                    deleteNewSchemaNode(false);
                    activeSchemaTab(VIEW_TAB);
                    break;
                case BTN_SETCTRLUNIT:
                    updateCtrlUnit(true);
                    break;
                case BTN_DELCTRLUNIT:
                    updateCtrlUnit(false);
                    break;
                // 是否显示停用的组织树，刷新组织结构树
                case "isshowdisablednode":
                    getOrgTargetTreeView().initTree();
                    break;
                case "clickSaveButton":
                    // 保存数据
                    this.getView().invokeOperation("save");
                    break;
                default:
                    break;
            }
        } else {
            switch (callBackId) {
                case SAVE_WHEN_CLICK_NODE:
                    // Declining the switch moves focus back to the previously loaded schema, which
                    // treeNodeClick had moved to the clicked node while the prompt was open.
                    String lastClickNodeId = getPageCache().get(LASTTIME_CLICK_NODE);
                    if (StringUtils.isNotBlank(lastClickNodeId)) {
                        TreeView schemaTree =
                            (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
                        // Built with parent "0" and empty text only to move the focus back; the
                        // node is not added to the tree.
                        TreeNode lastClickNode = new TreeNode("0", lastClickNodeId, "");
                        schemaTree.focusNode(lastClickNode);
                    }
                    break;
                case "isshowdisablednode":
                    // Reverts the checkbox in init mode, so declining the refresh leaves the
                    // toggle where it was without another propertyChanged round.
                    this.setValueInInit("isshowdisablednode",
                        !(boolean)getModel().getValue("isshowdisablednode"));
                    break;
                default:
                    break;
            }
        }
    }

    private void deleteNewSchemaNode(boolean fireTreeNodeClick) {
        // 删除新建的方案Id
        IPageCache pageCache = getPageCache();
        // Removes the unsaved schema from a freshly deserialised cache copy and from the tree
        // control, then clears its cached id. When no new schema exists, only the landing node is
        // chosen.
        String newSchemaId = pageCache.get(CACHE_NEW_SCHEMA_ID);

        // 移除新增的节点：本地缓存以及树节点
        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
        TreeNode rootNodeFromCache =
            getRootNodeFromCache(OrgViewSchemaBaseFormPlugin.CACHE_SCHEMA_TREE_ROOTNODE);
        if (StringUtils.isNotBlank(newSchemaId)) {
            // 删除缓存
            rootNodeFromCache.deleteChildNode(newSchemaId);
            // 移除节点
            schemaTree.deleteNode(newSchemaId);

            // 删除相关缓存
            pageCache.remove(CACHE_NEW_SCHEMA_ID);
        }

        // 当前聚焦的节点
        String parentId;
        String nodeId;
        Map<String, Object> focusNode = schemaTree.getTreeState().getFocusNode();
        // Without a focus node, landing falls back in this order: the business node of the model's
        // treetypeid; else the last schema of the last business type; else the last business node
        // when it has no schemas; else the root itself.
        if (focusNode == null) {
            TreeNode bizNode = null;
            DynamicObject bizObj = (DynamicObject)getModel().getValue(TREE_TYPE_ID);
            if (bizObj != null) {
                bizNode = OrgTreeUtils.getNode(rootNodeFromCache, this.getBizNodeId(bizObj));
            }
            if (bizNode == null) {
                List<TreeNode> children = rootNodeFromCache.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    bizNode = rootNodeFromCache;
                } else {
                    bizNode = children.get(children.size() - 1);
                    List<TreeNode> viewChildren = bizNode.getChildren();
                    if (!CollectionUtils.isEmpty(viewChildren)) {
                        bizNode = viewChildren.get(viewChildren.size() - 1);
                    }
                }
            }
            parentId = bizNode.getParentid();
            nodeId = bizNode.getId();
        } else {
            parentId = focusNode.get("parentid").toString();
            nodeId = focusNode.get("id").toString();
        }

        // Firing a click reloads the landing schema; plain focusing is used when a tab switch will
        // reload instead.
        if (fireTreeNodeClick) {
            fireClickSchemaTree(schemaTree, parentId, nodeId);
        } else {
            schemaTree.focusNode(new TreeNode(parentId, nodeId, ""));
        }
    }

    private void fireClickSchemaTree(TreeView schemaTree, String parentId, String nodeId) {
        // Clearing the changed flag first lets the simulated click pass isReloadAfterTreeNodeClick
        // without prompting. Registering listeners again makes sure the schema tree dispatches the
        // click to this plugin.
        this.setViewSchemaChangedFlag(false);
        this.registerTreeListener(schemaTree);
        schemaTree.treeNodeClick(parentId, nodeId);
    }

    private void clearSearchText() {
        // Clears the two organisation search boxes and every cached search node. The schema tree's
        // own search box is not touched.
        Search orgSearchAp = (Search)getView().getControl(ORG_SEARCHAP);
        if (orgSearchAp != null) {
            orgSearchAp.setSearchKey("");
        }

        Search viewSearchAp = (Search)getView().getControl("viewsearchap");
        if (viewSearchAp != null) {
            viewSearchAp.setSearchKey("");
        }

        OrgTreeUtils.removeAllSearchTreeNodeCache(getPageCache());
    }

    /**
     * 获取主键值
     */
    public Object getPkValue() {
        // Holds either a loaded schema's primary key or the generated id set as a string by
        // addNewViewSchema. Callers call toString and parse it as a long.
        return this.getModel().getValue("id");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        boolean viewTabActive = isViewTabActive();
        // When no reload happens, focus is still set from getTreeTypeAndFocusNode. Re-clicking a
        // business node therefore moves to its default schema, and a click held by the prompt
        // leaves focus on the clicked node until the callback answers.
        if (isReloadAfterTreeNodeClick(evt, viewTabActive)) {
            schemaTreeNodeClick(evt.getParentNodeId().toString(), evt.getNodeId().toString(), false,
                viewTabActive);
        } else {
            TreeView schemaTree =
                (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
            Object[] treeTypeAndFocusNode = getTreeTypeAndFocusNode(schemaTree,
                evt.getParentNodeId().toString(), evt.getNodeId().toString());
            schemaTree.focusNode((TreeNode)treeTypeAndFocusNode[1]);
        }
    }

    private Object[] getTreeTypeAndFocusNode(TreeView schemaTree, String parentId, String nodeId) {
        String treetype;
        TreeNode focusNode;
        // A schema id has no backslash, so its business type is the parent id before the first
        // backslash. A business-type node such as "abc\100" is expanded and focus moves to the
        // default schema of "abc", or to the left-tree id when no default exists.
        if (nodeId.indexOf("\\") == -1) {
            // 点击的是视图方案结点
            treetype = StringUtils.substringBefore(parentId, "\\");
            focusNode = new TreeNode(parentId, nodeId, "");
        } else {
            // 点击的是业务类型结点：treetype\id，聚焦其默认方案
            treetype = StringUtils.substringBefore(nodeId, "\\");
            schemaTree.expand(nodeId);
            focusNode = new TreeNode(nodeId, getDefaultViewId(null, treetype, false), "");
        }
        return new Object[] {treetype, focusNode};
    }

    private boolean isViewTabActive() {
        Tab tab = (Tab)this.getControl("tabap");
        // False when the form has no tab container, so such forms always take the edit path.
        return tab != null && VIEW_TAB.equals(tab.getCurrentTab());
    }

    private boolean isReloadAfterTreeNodeClick(TreeNodeEvent evt, boolean viewTabActive) {
        IPageCache pageCache = this.getPageCache();
        String nodeId = evt.getNodeId().toString();
        // Re-clicking the loaded node never reloads. The view tab reloads at once because it edits
        // nothing. On the edit tab, pending edits or an unsaved new schema show a prompt and
        // postpone the reload to the SAVE_WHEN_CLICK_NODE callback.
        if (nodeId.equals(pageCache.get(LASTTIME_CLICK_NODE))) {
            return false;
        }
        // 查看Tab页时，直接切换树节点
        if (viewTabActive) {
            return true;
        }
        // 编辑视图方案，若有修改，返回保存
        boolean isDataChanged =
            this.isViewSchemaChanged()
                || StringUtils.isNotBlank(pageCache.get(CACHE_NEW_SCHEMA_ID));
        if (isDataChanged) {
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener(SAVE_WHEN_CLICK_NODE, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存",
                "OrgViewSchemaBaseFormPlugin_3", "bos-org-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接切换",
                "OrgViewSchemaBaseFormPlugin_22", "bos-org-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString(
                "检测到您有更改内容，是否不保存直接切换方案？\r\n 若不保存，将丢失这些更改。", "OrgViewSchemaBaseFormPlugin_23",
                "bos-org-formplugin", new Object[0]);
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            return false;
        }
        return true;
    }

    private boolean isViewSchemaChanged() {
        // The cached flag covers tree edits such as adding or removing nodes, which do not mark
        // the model dirty by themselves.
        return this.getModel().getDataChanged() || isCacheDataChanged();
    }

    private void setViewSchemaChangedFlag(boolean changed) {
        // Keeps the model flag and the cached flag in step; false removes the cache key rather
        // than storing "0".
        getModel().setDataChanged(changed);

        if (changed) {
            getPageCache().put(IS_DATA_CHANGED_FLAG, "1");
        } else {
            getPageCache().remove(IS_DATA_CHANGED_FLAG);
        }
    }

    private void schemaTreeNodeClick(String parentId, String nodeId, boolean createNewSchema,
        boolean viewTabActive) {
        // Loads the chosen schema into the model unless it is a new one, derives the reference
        // schema from the focused schema id and its business type, then fills either the view-tab
        // detail or both organisation trees. Finally the resolved schema node is focused, which
        // for a business-type click is its default schema.
        clearSearchText();

        // 获取业务类型及聚焦节点
        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
        Object[] treeTypeAndFocusNode = getTreeTypeAndFocusNode(schemaTree, parentId, nodeId);

        String treetype = (String)treeTypeAndFocusNode[0];
        TreeNode focusNode = (TreeNode)treeTypeAndFocusNode[1];
        String schemeId = focusNode.getId();
        // 载入视图方案
        if (!createNewSchema) {
            load(schemeId);
        }

        setOriginalViewScheme(schemeId, treetype);
        if (viewTabActive) {
            viewDetail();
        } else {
            loadOrgTree(nodeId);
        }

        // 聚焦视图方案至最新的节点
        schemaTree.focusNode(focusNode);
    }

    private void loadOrgTree(String nodeId) {
        // Both trees are built at the same time on a static pool of two threads shared by every
        // form instance, and the caller blocks until both finish. The source tree uses the
        // reference schema and the target tree the current primary key.
        this.getView().setEnable(Boolean.TRUE, "fieldsetpanelap");
        // 当前参考方案
        Future<Boolean> originalFuture = threadPool.submit(() -> {
            OrgSourceTreeView srcTreeView = new OrgSourceTreeView(
                Long.parseLong(getLeftOriginalViewSchemaId()),
                (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_BIZ_UNIT_TREE), true);
            srcTreeView.initTree();
            return Boolean.TRUE;
        });

        // 当前方案
        Future<Boolean> targetFuture = threadPool.submit(() -> {
            OrgTargetTreeView targetTreeView = new OrgTargetTreeView(
                Long.parseLong(this.getPkValue().toString()),
                (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_BIZ_VIEW_TREE), true);
            targetTreeView.initTree();
            return Boolean.TRUE;
        });

        try {
            // If either task throws, the error is logged and shown, and LASTTIME_CLICK_NODE is left
            // unchanged.
            if (originalFuture.get() && targetFuture.get()) {
                getPageCache().put(LASTTIME_CLICK_NODE, nodeId);
                this.getModel().setValue(IS_CHECK_UNIT_CHILD, Boolean.FALSE);
                this.getModel().setValue(IS_CHECK_VIEW_CHILD, Boolean.FALSE);
                choseChildNode(AP_BIZ_UNIT_TREE, Boolean.FALSE);
                choseChildNode(AP_BIZ_VIEW_TREE, Boolean.FALSE);
                // Resetting the two cascade switches through setValue would mark the model dirty,
                // so the flag is cleared afterwards; the freshly loaded schema then starts clean.
                this.getModel().setDataChanged(false);
            }
        } catch (InterruptedException e) {
            log.error("初始化组织树失败。", e);
            this.getView().showErrorNotification(ResManager.loadKDString("初始化组织树失败。",
                "OrgViewSchemaBaseFormPlugin_28", "bos-org-formplugin", new Object[0]));
        } catch (ExecutionException e) {
            log.error("初始化组织树失败。", e);
            this.getView().showErrorNotification(ResManager.loadKDString("初始化组织树失败。",
                "OrgViewSchemaBaseFormPlugin_28", "bos-org-formplugin", new Object[0]));
        }
    }

    protected OrgSourceTreeView getOrgSourceTreeView() {
        // A new wrapper is built on each call with false as its last argument, unlike the true
        // used when loadOrgTree, initViewTree and updateTargetTreeAfterSave build the trees.
        return new OrgSourceTreeView(Long.parseLong(getLeftOriginalViewSchemaId()),
            (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_BIZ_UNIT_TREE), false);
    }

    protected OrgTargetTreeView getOrgTargetTreeView() {
        return new OrgTargetTreeView(Long.parseLong(this.getPkValue().toString()),
            (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_BIZ_VIEW_TREE), false);
    }

    private void setOriginalViewScheme(String schemeId, String treetype) {
        // Stores the reference schema id chosen by getDefaultViewId in self-check mode, which
        // keeps a schema from referencing itself.
        this.getModel().setValue(ORIGINAL_VIEWSCHEMA, getDefaultViewId(schemeId, treetype, true));
    }

    // 获取业务类型的默认方案
    private String getDefaultViewId(String viewId, String treetype, boolean isGetOriginalView) {
        // 业务类型16：参考方案取左树方案
        if (isGetOriginalView && "16".equals(treetype)) {
            return getLeftTreeViewSchemaId();
        }

        // Business type "16" in reference mode always uses the left-tree id. Otherwise the default
        // schema of the business type is loaded, with the left-tree id as fallback when none
        // exists, or when in reference mode it equals viewId. For example, loading default schema
        // 200 of type "abc" sets its reference to the left-tree id, while a non-default schema of
        // "abc" gets 200.
        QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter treeTypeFilter = new QFilter("treetype", "=", treetype);
        QFilter[] filters = new QFilter[] {defaultFilter, treeTypeFilter};
        DynamicObject viewObj = BusinessDataServiceHelper
            .loadSingleFromCache("bos_org_viewschema", "id", filters);
        if (viewObj == null) {
            return getLeftTreeViewSchemaId();
        }
        String defaultViewId = viewObj.getString("id");
        // 获取的默认视图方案若与当前方案相同，返回左树方案
        if (isGetOriginalView && defaultViewId.equals(viewId)) {
            return getLeftTreeViewSchemaId();
        }
        return defaultViewId;
    }

    @Override
    public void treeNodeCheck(final TreeNodeCheckEvent evt) {
        final TreeView treeView = (TreeView)evt.getSource();
        String treeKey = treeView.getKey();
        // The unit tree key goes to source handling; every other key, including the schema tree's,
        // goes to target handling.
        if (AP_BIZ_UNIT_TREE.equals(treeKey)) {
            orgUnitTreeNodeCheck(evt);
        } else {
            // 目前只有上面两棵树，否则需要接着其他判断
            orgViewTreeNodeCheck(evt);
        }
    }

    public void orgUnitTreeNodeCheck(final TreeNodeCheckEvent evt) {
        // 业务单元树形：同步全选下级的勾选
        boolean isCheckChild = (boolean)this.getModel().getValue(IS_CHECK_UNIT_CHILD);
        // 缓存选择的节点
        OrgSourceTreeView srcTreeView = this.getOrgSourceTreeView();
        // Checking caches the node as selected and unchecking removes it, cascading to descendants
        // when the unit switch is on.
        if (evt.getChecked()) {
            srcTreeView.cacheSelectNodes(evt.getNodeId().toString(), isCheckChild);
        } else {
            srcTreeView.unSelectNode(evt.getNodeId().toString(), isCheckChild);
        }
    }

    public void orgViewTreeNodeCheck(final TreeNodeCheckEvent evt) {
        // 勾选节点添加到缓存，取消勾选则移除
        OrgTargetTreeView targetTreeView = this.getOrgTargetTreeView();
        if (evt.getChecked()) {
            targetTreeView.cacheSelectNodes(evt.getNodeId().toString(),
                (boolean)this.getModel().getValue(IS_CHECK_VIEW_CHILD));
        } else {
            targetTreeView.unSelectNode(evt.getNodeId().toString(),
                (boolean)this.getModel().getValue(IS_CHECK_VIEW_CHILD));
        }
    }

    /**
     * 树形结点加载子节点
     * 
     * @param evt
     */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Lazy expansion appends the children of the expanded node, passing the relevant
        // check-children switch to the source or target wrapper. Expanding a schema-tree node does
        // nothing here.
        TreeView treeView = (TreeView)evt.getSource();
        String treeKey = treeView.getKey();
        String nodeId = evt.getNodeId().toString();
        switch (treeKey) {
            case AP_BIZ_UNIT_TREE:
                getOrgSourceTreeView().addChildren(nodeId,
                    (boolean)this.getModel().getValue(IS_CHECK_UNIT_CHILD));
                break;
            case AP_BIZ_VIEW_TREE:
                getOrgTargetTreeView().addChildren(nodeId,
                    (boolean)this.getModel().getValue(IS_CHECK_VIEW_CHILD));
                break;
            default:
                break;
        }
    }

    /**
     * 初始化树形方案
     */
    private void initSchemaTree() {
        // Builds the whole schema tree in one pass. The root has id "0"; each business type from
        // bos_org_biz becomes a purple node with id "fnumber\id", ordered with basemaintain first,
        // then by number, and opened when basemaintain is set. Schemas are then attached, the root
        // is cached as JSON and the first schema found is clicked.
        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);

        // 根节点
        TreeNode rootNode = new TreeNode("", "0", SCHEMA_ROOT_NAME);
        rootNode.setIsOpened(true);

        // 根据“视图方案固定的过滤条件” 加载业务单元
        QFilter schemaFilter = this.getSchemaFixedFilter();
        QFilter treetypeFilter = this.getTreeTypeFilter();
        if (treetypeFilter != null) {
            schemaFilter = schemaFilter.and(treetypeFilter);
        }
        // 基于过滤条件查询业务单元
        QFilter[] filters = new QFilter[] {schemaFilter};
        String selectFields = "id,fnumber,fname,basemaintain";
        String orderBy = "basemaintain desc, fnumber";
        Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper
            .loadFromCache("bos_org_biz", selectFields, filters, orderBy);
        // With no business types, nothing is added or cached, so afterCreateNewData tries to build
        // the tree again next time.
        if (bizMap == null || bizMap.isEmpty()) {
            return;
        }
        String parentId = "0";
        int count = bizMap.size();
        List<TreeNode> nodeList = new ArrayList<>(count);
        Map<String, TreeNode> bizNodeMap = new HashMap<>(count);
        // 一个业务单元对应一棵树
        for (DynamicObject bizObj : bizMap.values()) {
            String treetype = bizObj.getString("fnumber");
            String nodeId = getBizNodeId(bizObj);
            TreeNode node = new TreeNode(parentId, nodeId, bizObj.getString("fname"));
            node.setIsOpened(bizObj.getBoolean("basemaintain"));
            node.setColor("#7f00ff");

            nodeList.add(node);
            // Keyed by fnumber because each schema row names its business type by that code in its
            // treetype field.
            bizNodeMap.put(treetype, node);
        }
        TreeNode firstViewNode = getFirstViewNodeForInitSchemaTree(bizNodeMap);
        // 更新方案
        rootNode.setChildren(nodeList);
        schemaTree.addNode(rootNode);
        getPageCache().put(CACHE_SCHEMA_TREE_ROOTNODE, SerializationUtils.toJsonString(rootNode));
        if (firstViewNode != null) {
            fireClickSchemaTree(schemaTree, firstViewNode.getParentid(), firstViewNode.getId());
        }
    }

    private String getBizNodeId(DynamicObject bizObj) {
        // Joins the code and id with a backslash, for example "abc" and "100" become "abc\100".
        // The backslash is what other methods test to tell business-type ids from schema ids.
        return bizObj.getString("fnumber") + "\\" + bizObj.getString("id");
    }

    /**
     * 获取初始化方案树时，选中的第一个视图节点
     * 
     * @return
     */
    private TreeNode getFirstViewNodeForInitSchemaTree(Map<String, TreeNode> bizNodeMap) {
        // 将业务单元结点传入，构建视图方案树
        String selectFields = "id,number,name,treetype,treetypeid";

        // Schemas load sorted with default schemas first, then by number, and are attached as
        // children of the business node whose code matches their treetype; unmatched schemas are
        // dropped. The first attached node is returned for the initial click, and each node
        // carries its treetypeid object as data.
        QFilter viewSchemaFilter = this.getViewSchemaFilter();
        QFilter[] filters = null;
        if (viewSchemaFilter != null) {
            filters = new QFilter[] {viewSchemaFilter};
        }
        Map<Object, DynamicObject> viewSchemaMap = BusinessDataServiceHelper.loadFromCache(
            "bos_org_viewschema", selectFields, filters, "isdefault desc,number");
        if (viewSchemaMap == null || viewSchemaMap.isEmpty()) {
            return null;
        }
        TreeNode firstViewNode = null;
        List<TreeNode> children = null;
        for (DynamicObject viewObj : viewSchemaMap.values()) {
            TreeNode bizNode = bizNodeMap.get(viewObj.getString("treetype"));
            if (bizNode == null) {
                continue;
            }
            children = bizNode.getChildren();
            if (children == null) {
                children = new ArrayList<TreeNode>();
                bizNode.setChildren(children);
            }

            String viewParentId = bizNode.getId();
            String id = viewObj.getString("id");
            String name = viewObj.getString("name");
            TreeNode node = new TreeNode(viewParentId, id, name);
            node.setData(viewObj.getDynamicObject("treetypeid"));

            children.add(node);
            if (firstViewNode == null) {
                firstViewNode = node;
            }
        }
        return firstViewNode;
    }

    /**
     * 视图方案固定的过滤条件
     * 
     * @return
     */
    private QFilter getSchemaFixedFilter() {
        // Business types must be enabled and visible, and the one with id 1 is always left out of
        // the schema tree.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter visiableFilter = new QFilter("visiable", "=", Boolean.TRUE);
        enableFilter = enableFilter.and(visiableFilter);
        // 排除ID为1的业务类型
        QFilter adminFilter = new QFilter("id", "!=", 1L);
        enableFilter = enableFilter.and(adminFilter);
        return enableFilter;
    }

    /**
     * 初始化视图树
     * 
     * @param treeKey
     * @param parentId
     * @param schemaId 视图方案ID
     */
    @Deprecated
    public void initViewTree(String treeKey, String parentId, String schemaId) {
        // Builds the source or target tree for an explicit schema id with the loading flag set to
        // true; any key other than the unit tree builds the target tree.
        if (AP_BIZ_UNIT_TREE.equals(treeKey)) {
            OrgSourceTreeView treeView = new OrgSourceTreeView(Long.parseLong(schemaId),
                (TreeView)this.getControl(treeKey), true);
            treeView.initTree();
        } else {
            OrgTargetTreeView treeView = new OrgTargetTreeView(Long.parseLong(schemaId),
                (TreeView)this.getControl(treeKey), true);
            treeView.initTree();
        }
    }

    /**
     * 加载下级结点
     * 
     * @param treeKey
     * @param parentId 父（上级）节点ID
     * @param schemaId 视图方案ID
     * @return 下级节点列表
     */
    public List<TreeNode> queryViewTreeNodeChildren(String treeKey, String parentId, String schemaId) {
        // Overload that passes false for the cascade parameter.
        return queryViewTreeNodeChildren(treeKey, parentId, schemaId, false);
    }

    /**
     * 加载下级节点
     * 
     * @param treeKey
     * @param parentId 父（上级）节点ID
     * @param schemaId 视图方案ID
     * @param isCheckChildren 是否选择上级节点的时，选择更新下级
     * @return 下级节点列表
     */
    public List<TreeNode> queryViewTreeNodeChildren(String treeKey, String parentId, String schemaId,
        boolean isCheckChildren) {
        // 根节点（0）或业务类型节点（treetype\id）没有下级组织
        if ("0".equals(schemaId) || schemaId.indexOf("\\") != -1) {
            return new ArrayList<>(0);
        }
        List<TreeNode> children;
        if (AP_BIZ_UNIT_TREE.equals(treeKey)) {
            OrgSourceTreeView srcTreeView = this.getOrgSourceTreeView();
            children = srcTreeView.queryChildren(parentId);
        }
        else {
            OrgTargetTreeView targetTreeView = this.getOrgTargetTreeView();
            children = targetTreeView.queryChildren(parentId);
        }
        return children;
    }

    /**
     * 组织树形-生成展示的名称
     */
    protected String formatOrgTreeNodeName(DynamicObject strucObj, String orgTreeNodeFormat) {
        boolean addCuLabel = false;
        // The CU suffix is added only for treetype "16" rows flagged as control units; all others
        // keep the plain formatted name.
        if ("16".equals(strucObj.getString("treetype")) && (strucObj.getBoolean("isctrlunit"))) {
            addCuLabel = true;
        }
        return this.formatOrgTreeNodeName(strucObj.getString("number"),
            strucObj.getString("name"), orgTreeNodeFormat, addCuLabel);
    }

    protected String formatOrgTreeNodeName(String number, String name, String orgTreeNodeFormat,
        boolean addCuLabel) {
        name = OrgTreeUtils.formatOrgTreeNodeName(number, name, orgTreeNodeFormat);
        // 设置为控制单元后，组织树形名称后添加（CU）特殊标记
        if (addCuLabel) {
            name += OrgViewSchemaBaseFormPlugin.LABEL_CU;
        }
        return name;
    }

    /**
     * 获取树根节点
     * 
     * @param rootNodeCacheKey 本地缓存Key
     * @return 树根节点
     */
    public TreeNode getRootNodeFromCache(String rootNodeCacheKey) {
        // Each call deserialises a new copy, so changes to it persist only after
        // updateRootNodeCache is called. A blank or missing entry yields null.
        String rootNodeCache = this.getPageCache().get(rootNodeCacheKey);
        TreeNode rootNode = null;
        if (StringUtils.isNotBlank(rootNodeCache)) {
            rootNode = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
        }
        return rootNode;
    }

    /**
     * 更新树根节点
     * 
     * @param rootNodeCacheKey 本地缓存Key
     * @param rootNode 树根节点
     */
    public void updateRootNodeCache(String rootNodeCacheKey, TreeNode rootNode) {
        // A null root removes the key, so getRootNodeFromCache later returns null.
        if (rootNode == null) {
            getPageCache().remove(rootNodeCacheKey);
        } else {
            getPageCache().put(rootNodeCacheKey, SerializationUtils.toJsonString(rootNode));
        }
    }

    /**
     * 操作执行前事件，判断方案的有效性
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the platform's entity operation with key "save" is checked, and it is cancelled
        // when the number check fails.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (!(source instanceof DefaultEntityOperate)) {
            return;
        }
        DefaultEntityOperate operate = (DefaultEntityOperate)source;
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)
            && !beforeDoSaveOperation(operate.getOption())) {
            args.setCancel(true);
        }
    }

    private boolean beforeDoSaveOperation(OperateOption operateOption) {
        // 系统预置、编号校验
        DynamicObject viewObj = this.getModel().getDataEntity();
        // The number check receives true for non-default schemas; when it rejects, the save stops
        // here.
        if (OrgViewUtils.isNumberUnSupport(this.getView(), viewObj.getString("number"),
            !viewObj.getBoolean("isdefault"))) {
            return false;
        }

        // 树形节点的变更信息
        Map<String, Object> cacheMap = new HashMap<>(4);

        // 获取目前树上现有的节点
        OrgTargetTreeView orgTargetTreeView = getOrgTargetTreeView();
        // filterUpdateNode removes matched entries from allOrgsMap, so it must run before
        // filterDeleteNode, which treats every leftover as deleted. For example, stored {A, B, C}
        // with tree {A, D} and A's parent unchanged gives add D, no updates, and delete C then B
        // unless they are disabled or frozen.
        List<TreeNode> allNodes = orgTargetTreeView.getAllNodes();
        // An empty target tree means remove all, which also changes how getAllOrgs is called and
        // lets filterDeleteNode include disabled and frozen orgs.
        boolean isDeleteAll = allNodes.isEmpty();
        // 获取组织的信息
        LinkedHashMap<String, Map<String, Object>> allOrgsMap = orgTargetTreeView.getAllOrgs(isDeleteAll);

        int count = allOrgsMap.size();
        Map<String, String> resetRootNodes = new HashMap<>(2);
        List<Map<String, Object>> addNodes = new ArrayList<>(count);
        List<Map<String, Object>> updateNodes = new ArrayList<>(count);
        List<Map<String, Object>> deleteNodes = new ArrayList<>(count);

        // 判断视图根节点是否变更
        filterResetRootNode(orgTargetTreeView, resetRootNodes, isDeleteAll);

        // 判断新增、更新的组织：循环现有节点上面的组织，树上存在而数据库中不存在的组织则为新增
        filterUpdateNode(allOrgsMap, allNodes, addNodes, updateNodes);

        // 判断删除的组织：键值对只用于记录已存在的组织，剩余的组织则为待删除的组织
        filterDeleteNode(allOrgsMap, deleteNodes, isDeleteAll);

        cacheMap.put(KEY_RESETROOT, resetRootNodes);
        cacheMap.put(KEY_DELETENODE, deleteNodes);
        cacheMap.put(KEY_UPDATENODE, updateNodes);
        cacheMap.put(KEY_ADDNODE, addNodes);
        // 参数放在后台处理
        operateOption.setVariableValue(KEY_ORG_OPTION_PARAMS, SerializationUtils.toJsonString(cacheMap));
        return true;
    }

    private void filterResetRootNode(OrgTargetTreeView orgTargetTreeView, Map<String, String> resetRootNodes,
        boolean isDeleteAll) {
        // Nothing is recorded when deleting everything or when the tree started without a root.
        // For example, an initial root "10" replaced by "20" records addnew "20" and update "10".
        if (isDeleteAll) {
            return;
        }
        String initRootNodeId = orgTargetTreeView.getInitRootNodeId();
        if (initRootNodeId == null) {
            return;
        }
        String rootNodeId = orgTargetTreeView.getRootNode().getId();
        if (!Objects.equals(rootNodeId, initRootNodeId)) {
            resetRootNodes.put("addnew", rootNodeId);
            resetRootNodes.put("update", initRootNodeId);
        }
    }

    private void filterUpdateNode(LinkedHashMap<String, Map<String, Object>> allOrgsMap, List<TreeNode> allNodes,
        List<Map<String, Object>> addNodes, List<Map<String, Object>> updateNodes) {
        // Consumes allNodes. Every visited node's id is removed from allOrgsMap, including
        // disabled nodes, which are never added or updated and so are also kept out of the delete
        // list.
        if (allNodes.isEmpty()) {
            return;
        }
        Iterator<TreeNode> nodeIterator = allNodes.iterator();
        while (nodeIterator.hasNext()) {
            TreeNode node = nodeIterator.next();
            nodeIterator.remove();
            Map<String, Object> dataMap = allOrgsMap.remove(node.getId());
            if (node.isDisabled()) {
                // 停用单元，不进行处理
            } else if (dataMap == null) {
                // 新增节点
                addNodes.add(genOperationNodeMap(node));
            }
            // 上级发生变化，进行更新
            else {
                String nodeParentId = node.getParentid();
                Object orgParentId = dataMap.get("parent");
                // A blank tree parent against a stored parent of "0" counts as the same root. For
                // example, "" against "0" is skipped, while "7" against "5" is sent as an update.
                if (Objects.equals(nodeParentId, orgParentId)
                    || (StringUtils.isBlank(nodeParentId) && "0".equals(orgParentId))) {
                    continue;
                }
                updateNodes.add(genOperationNodeMap(node));
            }
        }
    }

    private void filterDeleteNode(LinkedHashMap<String, Map<String, Object>> allOrgsMap,
        List<Map<String, Object>> deleteNodes, boolean isDeleteAll) {
        // Walks a reversed copy of the leftovers. When not deleting everything, disabled or frozen
        // organisations stay in the view even though they are absent from the tree.
        if (allOrgsMap.isEmpty()) {
            return;
        }
        // 逆序遍历：先删除下级，再删除上级
        ListIterator<Map.Entry<String, Map<String, Object>>> orgEntryIterator = new ArrayList<>(allOrgsMap.entrySet())
            .listIterator(allOrgsMap.size());
        // 删除所有节点，或者剩余的组织都需要删除：添加到待移除的列表
        while (orgEntryIterator.hasPrevious()) {
            Map.Entry<String, Map<String, Object>> nodeEntry = orgEntryIterator.previous();
            Map<String, Object> dataMap = nodeEntry.getValue();
            // 非全部删除时，停用、冻结组织不允许从树上移除
            if (!isDeleteAll && (!(boolean)dataMap.get("enable") || (boolean)dataMap.get("isfreeze"))) {
                continue;
            }
            Map<String, Object> nodeInfo = new HashMap<>(2);
            nodeInfo.put("id", nodeEntry.getKey());
            nodeInfo.put("parentid", dataMap.get("parent"));
            deleteNodes.add(nodeInfo);
        }
    }

    private Map<String, Object> genOperationNodeMap(TreeNode node) {
        // Only id and parentid are sent for add and update nodes.
        Map<String, Object> nodeInfo = new HashMap<>(2);
        nodeInfo.put("id", node.getId());
        nodeInfo.put("parentid", node.getParentid());

        return nodeInfo;
    }

    /**
     * 操作执行后，切换Tab页或更新方案树
     * 
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // doview and doedit only switch tabs, and new does nothing. For other operations with a
        // result, delete or save first adjusts a cached copy of the schema root, which is then
        // written back; the target tree may be rebuilt and both change flags are cleared.
        String operateKey = evt.getOperateKey();
        // 查看
        if ("doview".equals(operateKey)) {
            activeSchemaTab(VIEW_TAB);
            return;
        }
        // 编辑
        else if ("doedit".equals(operateKey)) {
            activeSchemaTab(EDIT_TAB);
            return;
        }
        else if ("new".equals(operateKey)) {
            return;
        }

        OperationResult opResult = evt.getOperationResult();
        if (opResult == null) {
            return;
        }

        // schemaTree
        TreeNode schemaRootNode =
            this.getRootNodeFromCache(OrgViewSchemaBaseFormPlugin.CACHE_SCHEMA_TREE_ROOTNODE);
        if ("delete".equals(operateKey)) {
            this.afterDeleteOperation(opResult, schemaRootNode);
        } else if ("save".equals(operateKey)) {
            this.afterSaveOperation(opResult, schemaRootNode);
        }
        updateRootNodeCache(OrgViewSchemaBaseFormPlugin.CACHE_SCHEMA_TREE_ROOTNODE, schemaRootNode);
        updateTargetTreeAfterSave(evt);
        // 保存后，没有修改标记，切换节点不会弹出提示
        setViewSchemaChangedFlag(false);
    }

    /**
     * Silently does nothing on forms without the tab container.
     */
    private void activeSchemaTab(String tabKey) {
        Tab tab = (Tab)this.getControl("tabap");
        if (tab == null) {
            return;
        }
        tab.activeTab(tabKey);
    }

    private void updateTargetTreeAfterSave(AfterDoOperationEventArgs evt) {
        // Only the Save operation counts. The target tree is rebuilt only when success ids other
        // than the view's own id remain; for example, [viewId] alone skips it while [viewId, 55]
        // rebuilds.
        if (!(evt.getSource() instanceof Save)) {
            return;
        }
        List<Object> successPkIds = new ArrayList<Object>(evt.getOperationResult().getSuccessPkIds());
        long viewId = Long.parseLong(getPkValue().toString());
        successPkIds.remove(Long.valueOf(viewId));
        if (successPkIds.isEmpty()) {
            return;
        }
        OrgTargetTreeView targetTreeView =
            new OrgTargetTreeView(viewId, (TreeView)getControl(OrgViewSchemaBaseFormPlugin.AP_BIZ_VIEW_TREE), true);
        targetTreeView.initTree();
    }

    /**
     * 删除视图后，更新前台方案树
     * 
     * @param opResult
     * @param schemaRootNode
     */
    private void afterDeleteOperation(OperationResult opResult, TreeNode schemaRootNode) {

        // A null success id stands for the focused node. Each id is removed from the cached copy
        // and the tree, and the last-click key is dropped so the next click always reloads.
        List<Object> idList = opResult.getSuccessPkIds();
        if (Utils.isListEmpty(idList)) {
            return;
        }
        // 删除成功后，处理节点
        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
        Map<String, Object> curFocusNode = schemaTree.getTreeState().getFocusNode();
        String parentId = "0";
        if (curFocusNode != null) {
            parentId = curFocusNode.get("parentid").toString();
        }

        List<String> nodes = new ArrayList<String>(idList.size());
        for (Object id : idList) {
            // 主键为空时，取当前聚焦节点
            if (id == null && curFocusNode != null) {
                id = curFocusNode.get("id");
            }
            if (id == null) {
                continue;
            }
            String idStr = id.toString();
            nodes.add(idStr);
            schemaRootNode.deleteChildNode(idStr);
        }
        schemaTree.deleteNodes(nodes);
        this.getPageCache().remove(LASTTIME_CLICK_NODE);

        // 聚焦节点
        TreeNode parentNode = OrgTreeUtils.getNode(schemaRootNode, parentId);
        if (parentNode != null) {
            List<TreeNode> children = parentNode.getChildren();
            // A parent left without schemas is focused itself and updated with a null child list;
            // otherwise the last remaining sibling gets focus.
            if (Utils.isListEmpty(children)) {
                schemaTree.focusNode(parentNode);
                parentNode.setChildren(null);
                schemaTree.updateNode(parentNode);
            } else {
                TreeNode defaultViewNode = children.get(children.size() - 1);
                schemaTree.focusNode(defaultViewNode);
            }
            // 缓存聚焦节点，新建数据后再触发树节点点击
            this.getPageCache().put(AFTER_DELETE_CLICK_NODE, schemaTree.getTreeState().getFocusNodeId());
            afterDeleteViewSchema();
        }
    }

    /**
     * 保存视图后，更新前台方案树
     * 
     * @param opResult
     * @param schemaRootNode
     */
    private void afterSaveOperation(OperationResult opResult, TreeNode schemaRootNode) {

        // 保存成功后，处理节点
        List<Object> idList = opResult.getSuccessPkIds();
        // The first success id, or the focused id when it is null, becomes the model id. The tree
        // node is updated with the saved name under the focused parent and added to the cached
        // parent if it is new there; then "ischanged" is recorded and the new-schema mark removed,
        // so later clicks no longer treat it as unsaved.
        if (Utils.isListEmpty(idList)) {
            return;
        }
        TreeView schemaTree = (TreeView)this.getControl(OrgViewSchemaBaseFormPlugin.AP_SCHEMA_TREE);
        Map<String, Object> curFocusNode = schemaTree.getTreeState().getFocusNode();
        String parentId = "0";
        Object pk = idList.get(0);

        if (curFocusNode != null) {
            parentId = curFocusNode.get("parentid").toString();
            // 主键为空时，取当前聚焦节点
            if (pk == null) {
                pk = curFocusNode.get("id");
            }
        }
        if (pk == null) {
            return;
        }
        this.getModel().setValue("id", pk);

        // 方案树
        String schemaId = pk.toString();

        // 当前方案
        DynamicObject schemaObj = this.getModel().getDataEntity();
        TreeNode node = new TreeNode(parentId, schemaId, schemaObj.getString("name"));

        schemaTree.updateNode(node);
        schemaTree.focusNode(node);
        TreeNode parentNode = OrgTreeUtils.getNode(schemaRootNode, parentId);
        if (parentNode != null && OrgTreeUtils.getNode(schemaRootNode, node.getId()) == null) {
            parentNode.addChild(node);
        }
        // 标记已修改，关闭时通知父页面
        this.getPageCache().put("ischanged", Boolean.TRUE.toString());
        this.getPageCache().remove(OrgViewSchemaBaseFormPlugin.CACHE_NEW_SCHEMA_ID);
    }

    /**
     * 刷新右树：支持外部调用刷新
     */
    public void updateRightTreeView() {
    }

    /**
     * 删除视图方案后，其他视图方案需要在子类实现
     */
    protected void afterDeleteViewSchema() {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent receives null unless a save happened in this page, in which case it gets
        // ischanged true and this form's entity id under "view".
        super.beforeClosed(e);
        String isChangedCache = getPageCache().get("ischanged");
        if (StringUtils.isBlank(isChangedCache)) {
            getView().returnDataToParent(null);
        } else {
            Map<String, Object> returnData = new HashMap<String, Object>(1);
            returnData.put("ischanged", Boolean.TRUE);
            returnData.put("view", getView().getEntityId());
            getView().returnDataToParent(returnData);
        }
    }

    /**
     * Tab页签选择后的事件
     * 
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // After adjusting the buttons, the focused schema (or the first one in the cached tree) is
        // reloaded for the new tab. The last-click key is removed so isReloadAfterTreeNodeClick
        // cannot skip reloading the same node.
        setButtonVisibleByTabKey(tabSelectEvent.getTabKey(), true);

        // 设置Tab页签：点击树方案节点
        TreeView schemaTree = (TreeView)this.getControl(AP_SCHEMA_TREE);
        Map<String, Object> focusNode = schemaTree.getTreeState().getFocusNode();
        String parentId = "";
        String nodeId = "";
        if (focusNode == null) {
            // 光标没有切换到树节点，不会设置当前被聚焦的节点
            TreeNode viewTreeNode = getFirstViewNode();
            if (viewTreeNode != null) {
                parentId = viewTreeNode.getParentid();
                nodeId = viewTreeNode.getId();

                // 设置此次选中的节点
                schemaTree.focusNode(viewTreeNode);
            }
        } else {
            parentId = String.valueOf(focusNode.get("parentid"));
            nodeId = String.valueOf(focusNode.get("id"));
        }

        if (StringUtils.isNotBlank(nodeId)) {
            // 直接点击树节点
            getPageCache().remove(LASTTIME_CLICK_NODE);
            boolean viewTabActive = VIEW_TAB.equals(tabSelectEvent.getTabKey());
            schemaTreeNodeClick(parentId, nodeId, false, viewTabActive);
        }
    }

    /**
     * 获取第一个视图方案节点：选择Tab页，但是没有点击树节点
     * 
     * @return
     */
    private TreeNode getFirstViewNode() {
        // Same first-schema choice as getSchemaId's fallback, but without focusing and returning
        // null instead of throwing when the cache or the lists are empty.
        TreeNode schemaRootNode =
            this.getRootNodeFromCache(OrgViewSchemaBaseFormPlugin.CACHE_SCHEMA_TREE_ROOTNODE);
        if (schemaRootNode == null) {
            // 方案树为空，点击查看无效
            return null;
        }
        List<TreeNode> bizChildren = schemaRootNode.getChildren();
        if (CollectionUtils.isEmpty(bizChildren)) {
            return null;
        }
        TreeNode bizTreeNode = bizChildren.get(0);
        List<TreeNode> viewChildren = bizTreeNode.getChildren();
        if (CollectionUtils.isEmpty(viewChildren)) {
            return null;
        }
        return viewChildren.get(0);
    }

    /**
     * 选择Tab后，设置按钮可见、隐藏
     * 
     * @param tabKey
     * @param hasViewTab
     */
    protected void setButtonVisibleByTabKey(String tabKey, boolean hasViewTab) {

        // 视图方案查看
        if (VIEW_TAB.equals(tabKey)) {
            // The view tab hides the view button and the new, save and delete toolbar items, and
            // shows edit. Any other tab does the reverse, showing the view button only when
            // hasViewTab is true; tabSelected always passes true.
            getView().setVisible(Boolean.FALSE, new String[] {BTN_VIEW});
            getView().setVisible(Boolean.FALSE, TOOLBAR_BUTTONS);
            getView().setVisible(Boolean.TRUE, new String[] {BTN_EDIT});
        }
        // 方案编辑
        else {
            if (hasViewTab) {
                getView().setVisible(Boolean.TRUE, new String[] {BTN_VIEW});
            }
            getView().setVisible(Boolean.TRUE, TOOLBAR_BUTTONS);
            getView().setVisible(Boolean.FALSE, new String[] {BTN_EDIT});
        }
    }

    private void setValueInInit(String key, Object value) {
        // Writes one value between beginInit and endInit, then refreshes that field with
        // updateView; confirmCallBack uses it to put the isshowdisablednode checkbox back.
        this.getModel().beginInit();
        this.getModel().setValue(key, value);
        this.getModel().endInit();
        this.getView().updateView(key);
    }
}
