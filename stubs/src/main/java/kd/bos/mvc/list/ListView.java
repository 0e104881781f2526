// Stand-in for the kd.bos host platform: the host's implementation of a list page (and of a tree list page).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.metadata.MetaFiles;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.StandInOrm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A list of the bill form's entity ("list" of its metadata): the grid "billlistap" and, for a tree list, the
 * tree "treeview". Its own model holds the list form's fields. User actions beyond {@link BaseView}: row
 * clicks, double clicks and hyperlinks on the grid, selecting rows, downloading the import template.
 */
public class ListView extends BaseView implements IListView, ITreeListView {
    public static final String BILL_LIST = "billlistap";
    public static final String TREE_VIEW = "treeview";
    public static final String TREE_SEARCH = "treesearchap";

    private final boolean tree;
    private final TreeListModel treeModel = new TreeListModel(this);
    private final List<IListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows;
    private final List<Map<String, Object>> formatValues = new ArrayList<>();

    public ListView(ListShowParameter showParameter, String entityId, JSONObject listMeta, BaseView parent) {
        super(showParameter, entityId, listMeta, parent);
        this.tree = listMeta != null && listMeta.getBooleanValue("tree");
        JSONArray names = listMeta == null ? null : listMeta.getJSONArray("columns");
        for (int i = 0; names != null && i < names.size(); i++) {
            columns.add(new ListColumn(names.getString(i)));
        }
    }

    @Override
    protected void addDefaultControls() {
        if (getControl(BILL_LIST) == null) {
            addControl(BILL_LIST, new BillList());
        }
        if (tree && getControl(TREE_VIEW) == null) {
            addControl(TREE_VIEW, new TreeView());
        }
        // The tree's own search box: Enter searches the tree (search on the tree list plugins).
        if (tree && getControl(TREE_SEARCH) == null) {
            Search search = (Search) addControl(TREE_SEARCH, new Search());
            search.addEnterListener(e -> forEachPlugin(StandardTreeListPlugin.class, p -> p.search(e)));
        }
    }

    // The tree list plugins know this page as their tree list; a tree list starts with the root "0".
    @Override
    public void build(FormDataModel dataModel, JSONArray properties) {
        super.build(dataModel, properties);
        forEachPlugin(StandardTreeListPlugin.class, p -> p.setTreeListView(this));
        if (tree) {
            Object caption = getFormMeta().get("caption");
            treeModel.setRoot(new TreeNode("", "0", caption == null ? "" : caption.toString(), true));
        }
    }

    // A tree list fires initializeTree (plugins may replace the root) and shows its root; then the list
    // form's data is made (afterCreateNewData fires on lists too).
    @Override
    protected void loadData() {
        if (tree) {
            EventObject event = new EventObject(this);
            forEachPlugin(AbstractTreeListPlugin.class, p -> p.initializeTree(event));
            if (getTreeView().getNodes().isEmpty()) {
                getTreeView().addNode(treeModel.getRoot());
            }
            if (treeModel.getCurrentNodeId() == null) {
                treeModel.setCurrentNodeId(treeModel.getRoot().getId());
            }
        }
        super.loadData();
    }

    @Override
    protected void afterBind() {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        forEachPlugin(AbstractListPlugin.class, p -> p.beforeCreateListColumns(args));
        refresh();
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) getFormShowParameter();
    }

    // ---------------------------------------------------------------- the rows

    // The parameter's list filters, the tree node's filter (buildTreeListFilter), setFilter; then the rows
    // are queried and packaged (beforePackageData, packageData per cell).
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        BillList billList = getControl(BILL_LIST);
        if (billList.getFilter() != null) {
            filters.add(billList.getFilter());
        }
        if (tree) {
            BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, treeModel.getCurrentNodeId());
            forEachPlugin(AbstractTreeListPlugin.class, p -> p.buildTreeListFilter(event));
            filters.addAll(event.getQFilters());
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        forEachPlugin(AbstractListPlugin.class, p -> p.setFilter(setFilter));
        // A list or lookup of base data: the filters of the entity's base-data controllers.
        setFilter.getQFilters().addAll(controllerFilters());
        StringBuilder select = new StringBuilder("id");
        for (IListColumn column : columns) {
            select.append(',').append(column.getListFieldKey());
        }
        // The rows carry the id of each column's reference as "<ref>_id".
        for (String ref : columnReferences()) {
            select.append(',').append(ref).append(".id ").append(ref).append("_id");
        }
        setFilter.getQFilters().removeIf(f -> f == null);
        rows = QueryServiceHelper.query(getEntityId(), select.toString(),
                setFilter.getQFilters().toArray(new QFilter[0]), getListShowParameter().getListFilterParameter()
                        .getOrderBy());
        // A filter on an entry joins its rows: each object is listed once unless a column reads the entry.
        MainEntityType listed = EntityMetadataCache.getDataEntityType(getEntityId());
        if (columns.stream().noneMatch(c -> listed.getProperty(c.getListFieldKey().split("\\.")[0]) instanceof EntryProp)) {
            Set<Object> listedIds = new HashSet<>();
            rows.removeIf(row -> !listedIds.add(row.get("id")));
        }
        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(this, rows);
        forEachPlugin(AbstractListPlugin.class, p -> p.beforePackageData(beforePackage));
        formatValues.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>();
            for (IListColumn column : columns) {
                PackageDataEvent event = new PackageDataEvent(column, row, row.get(column.getListFieldKey()));
                forEachPlugin(AbstractListPlugin.class, p -> p.packageData(event));
                values.put(column.getListFieldKey(), event.getFormatValue());
            }
            formatValues.add(values);
        }
    }

    private List<QFilter> controllerFilters() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, getListShowParameter(),
                BasedataControllerSourceEnum.F7);
        if (type instanceof BasedataEntityType) {
            for (IBasedataController controller : BasedataHelper
                    .createPlugin(((BasedataEntityType) type).getBasedataControllersProp())) {
                controller.buildBaseDataCoreFilter(event);
            }
        }
        return event.getQfilters();
    }

    // The references the columns read through ("toorg" of "toorg.number"), each once.
    private Set<String> columnReferences() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        Set<String> refs = new LinkedHashSet<>();
        for (IListColumn column : columns) {
            int dot = column.getListFieldKey().indexOf('.');
            String head = dot < 0 ? null : column.getListFieldKey().substring(0, dot);
            if (head != null && type.getProperty(head) instanceof DynamicComplexProperty) {
                refs.add(head);
            }
        }
        return refs;
    }

    // Export of the listed rows: beforeQueryOfExport (a plugin may set the order), the rows as objects of the
    // entity (references and entries loaded, each column's reference id also as "<ref>_id"), afterQueryOfExport;
    // returns the column values of each exported row.
    public List<Map<String, Object>> export() {
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(this);
        forEachPlugin(AbstractListPlugin.class, p -> p.beforeQueryOfExport(before));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.get("id"));
        }
        if (before.getOrderBys() != null && !ids.isEmpty()) {
            ids = StandInOrm.queryPks(getEntityId(), new QFilter[] {new QFilter("id", "in", ids)}, before.getOrderBys());
        }
        MainEntityType full = EntityMetadataCache.getDataEntityType(getEntityId());
        DynamicObjectType type = new DynamicObjectType(getEntityId());
        for (IDataEntityProperty property : full.getProperties()) {
            type.addProperty((DynamicProperty) property);
        }
        type.setPrimaryKey(full.getPrimaryKey());
        Set<String> refs = columnReferences();
        for (String ref : refs) {
            type.addProperty(new DynamicProperty(ref + "_id", Long.class, 0L));
        }
        List<DynamicObject> loaded = StandInOrm.load(full, ids);
        DynamicObject[] values = new DynamicObject[loaded.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new DynamicObject(type);
            for (IDataEntityProperty property : full.getProperties()) {
                values[i].set(property, loaded.get(i).get(property));
            }
            for (String ref : refs) {
                values[i].set(ref + "_id", loaded.get(i).getLong(ref));
            }
        }
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(this, values);
        forEachPlugin(AbstractListPlugin.class, p -> p.afterQueryOfExport(after));
        List<Map<String, Object>> exported = new ArrayList<>();
        for (DynamicObject value : values) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (IListColumn column : columns) {
                Object cell = value.get(column.getListFieldKey());
                cells.put(column.getListFieldKey(), cell instanceof LocaleString ? ((LocaleString) cell).getLocaleValue() : cell);
            }
            exported.add(cells);
        }
        return exported;
    }

    // The user downloads the entity's import template: each import plugin of the entity's metadata ("importPlugins")
    // fills the template's drop-downs (beforeSetBaseData); returns the drop-down values by column.
    public Map<String, List<String>> downloadImportTemplate() {
        BeforeDownloadImportTemplateEvent event = new BeforeDownloadImportTemplateEvent(this);
        JSONArray names = MetaFiles.read(getEntityId()).getJSONArray("importPlugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            ((ImportTemplateListener) TypesContainer.createInstance(names.getString(i))).beforeSetBaseData(event);
        }
        return event.getBaseDataDropDownValues();
    }

    // The rows of the last query.
    public DynamicObjectCollection getListRows() {
        return rows;
    }

    // The shown (packaged) value of a cell.
    public Object getFormatValue(int row, String fieldKey) {
        return formatValues.get(row).get(fieldKey);
    }

    public List<IListColumn> getListColumns() {
        return Collections.unmodifiableList(columns);
    }

    // Selects the rows (by index in the last query) in the grid.
    public void selectRows(int... rowIndexes) {
        BillList billList = getControl(BILL_LIST);
        billList.clearSelection();
        for (int index : rowIndexes) {
            billList.getSelectedRows().add(selectedRow(index));
        }
        if (rowIndexes.length > 0) {
            billList.setCurrentSelectedRowInfo(selectedRow(rowIndexes[rowIndexes.length - 1]));
        }
    }

    private ListSelectedRow selectedRow(int index) {
        DynamicObject row = rows.get(index);
        Object pk = row.get("id");
        ListSelectedRow selected = new ListSelectedRow(pk instanceof String ? pk : row.getLong("id"));
        selected.setRowKey(index);
        if (row.getDataEntityType().getProperty("number") != null) {
            selected.setNumber(row.getString("number"));
        }
        if (row.getDataEntityType().getProperty("name") != null) {
            selected.setName(row.getString("name"));
        }
        return selected;
    }

    // A click on a grid row: the row is selected, then listRowClick.
    public void listRowClick(int row) {
        selectRows(row);
        ListRowClickEvent event = new ListRowClickEvent(getControl(BILL_LIST), row, selectedRow(row));
        forEachPlugin(AbstractListPlugin.class, p -> p.listRowClick(event));
    }

    // A double click: listRowDoubleClick; unless cancelled the row's bill opens (a lookup list returns the
    // selected row to its parent and closes).
    public void listRowDoubleClick(int row) {
        selectRows(row);
        ListRowClickEvent event = new ListRowClickEvent(getControl(BILL_LIST), row, selectedRow(row));
        forEachPlugin(AbstractListPlugin.class, p -> p.listRowDoubleClick(event));
        if (event.isCancel()) {
            return;
        }
        if (getListShowParameter().isLookUp()) {
            returnDataToParent(getSelectedRows());
            close();
        } else {
            showBill(rows.get(row).get("id"));
        }
    }

    // A hyperlink cell: billListHyperLinkClick; unless cancelled the row's bill opens.
    public void billListHyperLinkClick(int row, String fieldName) {
        selectRows(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl(BILL_LIST), fieldName,
                row));
        forEachPlugin(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(rows.get(row).get("id"));
        }
    }

    // Opens the bill of the entity in edit mode, after beforeShowBill (a plugin may change or cancel it).
    public void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getEntityId());
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        forEachPlugin(AbstractListPlugin.class, p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(parameter);
        }
    }

    // The list's entity operations run on the selected rows, or on the rows a plugin gave the operation.
    @Override
    protected DynamicObject[] operationData(AbstractOperate operate) {
        ListSelectedRowCollection given = operate instanceof DefaultEntityOperate
                ? ((DefaultEntityOperate) operate).getListSelectedData() : null;
        Object[] pks = (given == null || given.isEmpty() ? getSelectedRows() : given).getPrimaryKeyValues();
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(getEntityId()));
    }

    @Override
    protected void afterEntityOperation(String operateKey, OperationResult result) {
        refresh();
    }

    @Override
    protected void refreshData() {
        refresh();
    }

    @Override
    protected List<ItemClickListener> implicitItemListeners() {
        List<ItemClickListener> listeners = new ArrayList<>();
        forEachPlugin(AbstractListPlugin.class, listeners::add);
        return listeners;
    }

    // ---------------------------------------------------------------- the tree

    // The listeners of the tree; on the list's own tree, the node becomes current, treeNodeClick fires
    // on the tree list plugins and the list reloads.
    @Override
    public void fireTreeNodeClick(TreeView treeView, TreeNodeEvent event) {
        super.fireTreeNodeClick(treeView, event);
        if (!tree || treeView != getTreeView()) {
            return;
        }
        treeModel.setCurrentNodeId(event.getNodeId());
        Set<Object> notified = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TreeNodeClickListener listener : treeView.getTreeNodeClickListeners()) {
            notified.add(listener);
        }
        forEachPlugin(AbstractTreeListPlugin.class, p -> {
            if (!notified.contains(p)) {
                p.treeNodeClick(event);
            }
        });
        refresh();
    }

    // On the list's own tree, a node's children are asked for: expendTreeNode on the plugins, else the
    // tree model's refreshNode; the children join the tree.
    @Override
    public void fireTreeNodeQuery(TreeView treeView, TreeNodeEvent event) {
        super.fireTreeNodeQuery(treeView, event);
        if (!tree || treeView != getTreeView()) {
            return;
        }
        forEachPlugin(StandardTreeListPlugin.class, p -> p.expendTreeNode(event));
        // A node whose children were never loaded asks refreshNode for them.
        TreeNode node = event.getExpandedNode();
        if (node == null || node.getChildren() == null || node.getChildren().isEmpty()) {
            node = treeModel.refreshNode(event.getNodeId());
        }
        if (node.getChildren() != null) {
            treeView.addNodes(node.getChildren());
        }
    }

    public void fireRefreshNode(RefreshNodeEvent event) {
        forEachPlugin(StandardTreeListPlugin.class, p -> p.refreshNode(event));
    }

    // A node the list's tree shows.
    public TreeNode findTreeNode(String nodeId) {
        return getTreeView().findNode(nodeId);
    }

    // ---------------------------------------------------------------- IListView, ITreeListView

    @Override
    public IListModel getListModel() {
        return () -> EntityMetadataCache.getDataEntityType(getEntityId());
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return this.<BillList>getControl(BILL_LIST).getSelectedRows();
    }

    @Override
    public TreeView getTreeView() {
        return getControl(TREE_VIEW);
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }
}
