// Stand-in for the kd.bos host platform: the host's implementation of a form page.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.StandInHost;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A plain (dynamic) form page. Built by {@link StandInHost#openForm}: the model over the form's entity type,
 * the controls of the metadata, the plugins in order. The public methods that are not on {@link IFormView}
 * are the user's actions and what a test or the example reads back (messages, confirms, opened forms).
 */
public class BaseView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.list."};

    private final FormShowParameter showParameter;
    private final String entityId;
    private final JSONObject formMeta;
    private final BaseView parent;
    private FormDataModel model;
    private final Map<String, String> pageCache = new ConcurrentHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    // Container (toolbar, tab...) of each item, and the operation an item is bound to.
    private final Map<String, String> itemContainer = new HashMap<>();
    private final Map<String, String> itemOperation = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<ClickListener>> clickListeners = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final List<Confirm> confirms = new CopyOnWriteArrayList<>();
    private final List<IFormView> shownForms = new CopyOnWriteArrayList<>();
    private final List<Object[]> clientActions = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> visible = new ConcurrentHashMap<>();
    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();
    private Object returnData;
    private boolean closed;

    public BaseView(FormShowParameter showParameter, String entityId, JSONObject formMeta, BaseView parent) {
        this.showParameter = showParameter;
        this.entityId = entityId;
        this.formMeta = formMeta == null ? new JSONObject() : formMeta;
        this.parent = parent;
    }

    // ---------------------------------------------------------------- building and opening

    // Called once by the host: the model, the field controls of its properties, the declared controls
    // and the plugins, in the order of the metadata.
    public void build(FormDataModel dataModel, JSONArray properties) {
        this.model = dataModel;
        addFieldControls(properties);
        JSONArray declared = formMeta.getJSONArray("controls");
        for (int i = 0; declared != null && i < declared.size(); i++) {
            JSONObject meta = declared.getJSONObject(i);
            Control control = addControl(meta.getString("key"), newControl(meta.getString("type")));
            indexItems(meta.getJSONArray("items"), meta.getString("key"));
            if (control instanceof FieldEdit) {
                FieldEdit edit = (FieldEdit) control;
                edit.setFieldKey(edit.getKey());
                edit.setProperty(model.getProperty(edit.getKey()));
            }
        }
        addDefaultControls();
        for (Control control : controls.values()) {
            if (control instanceof CardEntry) {
                addCardFields((CardEntry) control, properties);
            }
        }
        JSONArray pluginNames = formMeta.getJSONArray("plugins");
        for (int i = 0; pluginNames != null && i < pluginNames.size(); i++) {
            AbstractFormPlugin plugin = newPlugin(pluginNames.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    // Controls every page of this kind has without declaring them (the list's grid and tree).
    protected void addDefaultControls() {
    }

    private void addFieldControls(JSONArray properties) {
        for (int i = 0; properties != null && i < properties.size(); i++) {
            JSONObject property = properties.getJSONObject(i);
            String name = property.getString("name");
            String type = property.getString("type");
            if ("entry".equals(type) || "subentry".equals(type)) {
                addControl(name, new EntryGrid());
                addFieldControls(property.getJSONArray("properties"));
                continue;
            }
            FieldEdit edit = "ref".equals(type) ? new BasedataEdit() : "combo".equals(type) ? new ComboEdit()
                    : new FieldEdit();
            edit.setFieldKey(name);
            edit.setProperty(model.getProperty(name));
            addControl(name, edit);
        }
    }

    private void addCardFields(CardEntry card, JSONArray properties) {
        for (int i = 0; properties != null && i < properties.size(); i++) {
            JSONObject property = properties.getJSONObject(i);
            if (card.getKey().equals(property.getString("name"))) {
                JSONArray fields = property.getJSONArray("properties");
                for (int j = 0; fields != null && j < fields.size(); j++) {
                    Control field = controls.get(fields.getJSONObject(j).getString("name"));
                    if (field instanceof FieldEdit) {
                        card.getFieldEdits().add((FieldEdit) field);
                    }
                }
            } else {
                addCardFields(card, property.getJSONArray("properties"));
            }
        }
    }

    private void indexItems(JSONArray items, String containerKey) {
        for (int i = 0; items != null && i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof JSONObject) {
                String key = ((JSONObject) item).getString("key");
                itemContainer.put(key, containerKey);
                if (((JSONObject) item).getString("operation") != null) {
                    itemOperation.put(key, ((JSONObject) item).getString("operation"));
                }
            } else {
                itemContainer.put(String.valueOf(item), containerKey);
            }
        }
    }

    protected Control addControl(String key, Control control) {
        control.setKey(key);
        control.setId(key);
        control.setView(this);
        controls.put(key, control);
        return control;
    }

    private static Control newControl(String type) {
        if ("Toolbar".equals(type) || "Panel".equals(type) || "Flex".equals(type)) {
            return new Control();
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class<?> cls = Class.forName(pkg + type);
                if (Control.class.isAssignableFrom(cls)) {
                    return (Control) cls.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make control " + type, e);
            }
        }
        throw new IllegalArgumentException("Unknown control type " + type);
    }

    private static AbstractFormPlugin newPlugin(String className) {
        return (AbstractFormPlugin) TypesContainer.createInstance(className);
    }

    // The open events in the platform's order; false when a plugin cancelled preOpenForm.
    public boolean open() {
        forEachPlugin(AbstractFormPlugin::initialize);
        EventObject event = new EventObject(this);
        forEachPlugin(p -> p.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(showParameter);
        forEachPlugin(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            if (parent != null && preOpen.getCancelMessage() != null) {
                parent.showErrorNotification(preOpen.getCancelMessage());
            }
            return false;
        }
        loadData();
        forEachPlugin(p -> p.beforeBindData(event));
        forEachPlugin(p -> p.afterBindData(event));
        afterBind();
        return true;
    }

    // A new form: a new data entity, then afterCreateNewData.
    protected void loadData() {
        model.createNewData();
    }

    // What a page does once bound (a list queries its rows).
    protected void afterBind() {
    }

    // ---------------------------------------------------------------- events to the plugins

    public List<AbstractFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    protected void forEachPlugin(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    // The plugins of the given kind, in order.
    protected <T> void forEachPlugin(Class<T> kind, Consumer<T> event) {
        forEachPlugin(p -> {
            if (kind.isInstance(p)) {
                event.accept(kind.cast(p));
            }
        });
    }

    public void fireAfterCreateNewData() {
        EventObject event = new EventObject(this);
        forEachPlugin(p -> p.afterCreateNewData(event));
    }

    protected void fireAfterLoadData() {
        EventObject event = new EventObject(this);
        forEachPlugin(p -> p.afterLoadData(event));
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        forEachPlugin(p -> p.propertyChanged(args));
    }

    // False when a plugin cancelled the delete.
    public boolean fireBeforeDeleteRow(IDataEntityProperty entry, int[] rows) {
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(model, entry, rows);
        forEachPlugin(p -> p.beforeDeleteRow(args));
        return !args.isCancel();
    }

    public void fireAfterDeleteRow(IDataEntityProperty entry, int[] rows) {
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(model, entry, rows);
        forEachPlugin(p -> p.afterDeleteRow(args));
    }

    public void addClickListener(String key, ClickListener listener) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    public void addItemClickListener(String containerKey, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(containerKey, k -> new ArrayList<>()).add(listener);
    }

    // The listeners of a container's items, each once, in order.
    protected List<ItemClickListener> itemListeners(String containerKey) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ItemClickListener> result = new ArrayList<>();
        List<ItemClickListener> candidates = new ArrayList<>();
        if (containerKey == null) {
            itemClickListeners.values().forEach(candidates::addAll);
        } else {
            candidates.addAll(itemClickListeners.getOrDefault(containerKey, Collections.emptyList()));
        }
        for (Control control : controls.values()) {
            if (control instanceof Tab && (containerKey == null || containerKey.equals(control.getKey()))) {
                candidates.addAll(((Tab) control).getItemClickListeners());
            }
        }
        candidates.addAll(implicitItemListeners());
        for (ItemClickListener listener : candidates) {
            if (seen.add(listener)) {
                result.add(listener);
            }
        }
        return result;
    }

    // Plugins that get every item click without registering (list plugins on a list page).
    protected List<ItemClickListener> implicitItemListeners() {
        return Collections.emptyList();
    }

    // ---------------------------------------------------------------- the user's actions

    // Click on a button or any clickable control: beforeClick (a listener may cancel), then click.
    public void click(String key) {
        Control control = controlOrBare(key);
        List<ClickListener> listeners = new ArrayList<>(clickListeners.getOrDefault(key, Collections.emptyList()));
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : listeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject event = new EventObject(control);
        for (ClickListener listener : listeners) {
            listener.click(event);
        }
    }

    // Click on a toolbar (or tab) item: beforeItemClick (a listener may cancel), itemClick, then the
    // operation the item is bound to.
    public void itemClick(String itemKey) {
        String containerKey = itemContainer.get(itemKey);
        String operationKey = itemOperation.get(itemKey);
        Control container = containerKey == null ? controlOrBare(itemKey) : controlOrBare(containerKey);
        List<ItemClickListener> listeners = itemListeners(containerKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(container, itemKey, operationKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(container, itemKey, operationKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(event);
        }
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    private Control controlOrBare(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
            control.setView(this);
        }
        return control;
    }

    // Click on a tree node (the control fires its listeners and, on a tree list, the list's events).
    public void treeNodeClick(String treeKey, String parentId, String nodeId) {
        this.<TreeView>getControl(treeKey).treeNodeClick(parentId, nodeId);
    }

    // Hook of TreeView.treeNodeClick: the registered listeners, each once.
    public void fireTreeNodeClick(TreeView tree, TreeNodeEvent event) {
        for (TreeNodeClickListener listener : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            listener.treeNodeClick(event);
        }
    }

    // Hook of TreeView.queryTreeNodeChildren: the registered query listeners.
    public void fireTreeNodeQuery(TreeView tree, TreeNodeEvent event) {
        for (TreeNodeQueryListener listener : new ArrayList<>(tree.getTreeNodeQueryListeners())) {
            listener.queryTreeNodeChildren(event);
        }
    }

    // Check or uncheck a tree node: the tree state, then the check listeners.
    public void treeNodeCheck(String treeKey, String parentId, String nodeId, boolean checked) {
        TreeView tree = getControl(treeKey);
        if (checked) {
            if (!tree.getTreeState().getCheckedNodeIds().contains(nodeId)) {
                tree.getTreeState().getCheckedNodeIds().add(nodeId);
            }
        } else {
            tree.getTreeState().getCheckedNodeIds().remove(nodeId);
        }
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(tree, parentId, nodeId, checked);
        for (TreeNodeCheckListener listener : new ArrayList<>(tree.getTreeNodeCheckListeners())) {
            listener.treeNodeCheck(event);
        }
    }

    // Expand a tree node: asks the query listeners for its children.
    public void expandTreeNode(String treeKey, String parentId, String nodeId) {
        this.<TreeView>getControl(treeKey).queryTreeNodeChildren(parentId, nodeId);
    }

    // Click on a grid row (the grid selects it, makes it the entry's current row and fires its listeners).
    public void entryRowClick(String gridKey, int row) {
        this.<EntryGrid>getControl(gridKey).entryRowClick(row);
    }

    // Hook of EntryGrid.entryRowClick: the row becomes the entry's current row.
    public void setCurrentRow(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
    }

    // Click on a hyperlink cell of a grid.
    public void hyperLinkClick(String gridKey, String fieldName, int row) {
        EntryGrid grid = getControl(gridKey);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperClickListeners())) {
            listener.hyperLinkClick(event);
        }
    }

    // Enter in a search box.
    public void searchEnter(String searchKey, String text) {
        searchEnter(searchKey, text, null);
    }

    public void searchEnter(String searchKey, String text, List<Map<String, Object>> searchFields) {
        Search search = getControl(searchKey);
        search.setSearchKey(text);
        SearchEnterEvent event = new SearchEnterEvent(search, text, searchFields);
        for (SearchEnterListener listener : new ArrayList<>(search.getEnterListeners())) {
            listener.search(event);
        }
    }

    // One poll of every started progress bar: onProgress on its listeners; the bar takes the progress set.
    public void pollProgress() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof ProgressBar && ((ProgressBar) control).isStarted()) {
                ProgressBar bar = (ProgressBar) control;
                ProgressEvent event = new ProgressEvent(bar);
                event.setProgress(bar.getPercent());
                for (ProgresssListener listener : new ArrayList<>(bar.getProgressListeners())) {
                    listener.onProgress(event);
                }
                bar.setPercent(event.getProgress());
            }
        }
    }

    // Click on the lookup (F7) button of a base-data field: beforeF7Select on its listeners, then the list
    // of the referenced entity opens; the rows the list returns are set into the field.
    public IFormView f7Click(String fieldKey, int row) {
        BasedataEdit edit = getControl(fieldKey);
        IDataEntityProperty property = model.getProperty(fieldKey);
        String refEntity = ((DynamicComplexProperty) property).getComplexType().getName();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(refEntity, false);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        parameter.setCloseCallBack(new CloseCallBack(new F7Return(fieldKey, row), fieldKey));
        showForm(parameter);
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    private final class F7Return implements IFormPlugin {
        private final String fieldKey;
        private final int row;

        F7Return(String fieldKey, int row) {
            this.fieldKey = fieldKey;
            this.row = row;
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent evt) {
            if (evt.getReturnData() instanceof ListSelectedRowCollection
                    && !((ListSelectedRowCollection) evt.getReturnData()).isEmpty()) {
                model.setValue(fieldKey, ((ListSelectedRowCollection) evt.getReturnData()).get(0).getPrimaryKeyValue(),
                        row);
            }
        }

        @Override
        public void confirmCallBack(MessageBoxClosedEvent evt) {
        }
    }

    // Answer the oldest open confirm box: confirmCallBack on its plugin, or on every plugin of the page
    // when the listener names none. In OKCancel, OK is MessageBoxResult.Yes.
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("No confirm box is open on " + getEntityId());
        }
        Confirm confirm = confirms.remove(0);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this,
                confirm.listener == null ? null : confirm.listener.getCallBackId(), result);
        IFormPlugin target = confirm.listener == null ? null : confirm.listener.getPlugin();
        if (target != null) {
            target.confirmCallBack(event);
        } else {
            forEachPlugin(p -> p.confirmCallBack(event));
        }
    }

    // ---------------------------------------------------------------- what a caller reads back

    /** A message, notification or operation result shown on the page. */
    public static final class Message {
        private final String kind;
        private final String text;

        Message(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        // "message", "tip", "error", "success" or "operationResult".
        public String getKind() {
            return kind;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    /** A confirm box waiting for its answer. */
    public static final class Confirm {
        private final String message;
        private final ConfirmCallBackListener listener;
        private final Map<Integer, String> buttonNames;

        Confirm(String message, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
            this.message = message;
            this.listener = listener;
            this.buttonNames = buttonNames;
        }

        public String getMessage() {
            return message;
        }

        public String getCallBackId() {
            return listener == null ? null : listener.getCallBackId();
        }

        public Map<Integer, String> getButtonNames() {
            return buttonNames;
        }
    }

    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    // The open confirm boxes, oldest first.
    public List<Confirm> getConfirms() {
        return Collections.unmodifiableList(confirms);
    }

    // The forms this page opened, in order.
    public List<IFormView> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    // Actions queued for the client through IClientViewProxy: {name, param}.
    public List<Object[]> getClientActions() {
        return Collections.unmodifiableList(clientActions);
    }

    // Null when setVisible was never called for the key.
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public JSONObject getFormMeta() {
        return formMeta;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCacheView;
    }

    private final IPageCache pageCacheView = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                pageCache.remove(key);
            } else {
                pageCache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            pageCache.remove(key);
        }
    };

    // Null for a key the page has no control for.
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * The client proxy only records each action for getClientActions instead of sending it to the
     * browser, and any type other than these two gives null here.
     */
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return type.cast(pageCacheView);
        }
        if (type == IClientViewProxy.class) {
            return type.cast((IClientViewProxy) (name, param) -> clientActions.add(new Object[] {name, param}));
        }
        return null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return StandInHost.getView(pageId);
    }

    /**
     * Gives the same page as getView, plugins included, where the platform returns the view
     * without loading its plugins.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return StandInHost.getView(pageId);
    }

    /**
     * Does nothing here, while on the platform it brings this page forward in the client.
     */
    @Override
    public void activate() {
    }

    /**
     * The flag is only recorded for getVisible and getEnable here, so no control is hidden or
     * locked on a screen as the platform would do.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    // An entry field locked or unlocked on one row: kept by the field's editor.
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            Control control = controls.get(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setEnable("", enable, row);
            } else {
                enabled.put(key, enable);
            }
        }
    }

    /**
     * The title is dropped and cannot be read back, where the platform shows it as the page's
     * caption.
     */
    @Override
    public void setFormTitle(LocaleString title) {
    }

    /**
     * Does nothing, as there is no client to refresh, while the platform resends the control's
     * current state to the page.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * The config is dropped here, so the control keeps its metadata, while the platform applies
     * the new settings to the control on the page.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
    }

    /**
     * Nothing reaches a screen here: each notification, message and operation result below is only
     * appended to getMessages with its kind, where the platform shows it to the user.
     */
    @Override
    public void showTipNotification(String message) {
        messages.add(new Message("tip", message));
    }

    /**
     * The delay is ignored here, while the platform uses it for how long the tip stays up.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(new Message("error", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(new Message("success", message));
    }

    @Override
    public void showMessage(String message) {
        messages.add(new Message("message", message));
    }

    /**
     * No box is shown: the confirm waits in getConfirms until answerConfirm is called, and the
     * options are ignored.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener, null));
    }

    /**
     * The detail text, options and confirm type are ignored here, and only the message, listener
     * and button names are kept.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirms.add(new Confirm(message, listener, btnNameMaps));
    }

    // Opens the child page at once (its open events run); it keeps the page id the parameter names.
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        // The custom params reach the child as JSON does: lists and maps as JSON arrays and objects.
        parameter.getCustomParams().replaceAll((key, value) -> value instanceof Collection
                || value instanceof Map ? JSON.toJSON(value) : value);
        IFormView child = StandInHost.open(parameter, this);
        if (child != null) {
            shownForms.add(child);
        }
    }

    /**
     * The result becomes one text message rather than a dialog, with its own message first and
     * each error or validation info on a line of its own.
     */
    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder text = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        result.getAllErrorOrValidateInfo().forEach(e -> text.append(text.length() == 0 ? "" : "\n").append(e));
        messages.add(new Message("operationResult", text.toString()));
    }

    // beforeDoOperation (a plugin may cancel), the operation, afterDoOperation. An operation of the
    // entity's metadata runs through the operation service on the page's data; others are form actions.
    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = OperationEngine.getOperationType(getEntityId(), operateKey);
        FormOperate operate = type == null ? new FormOperate() : "save".equals(type) ? new Save()
                : "donothing".equals(type) ? new Donothing() : new DefaultEntityOperate();
        operate.setOperateKey(operateKey);
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        forEachPlugin(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        if (type == null) {
            formOperation(operateKey);
            result.setSuccess(true);
        } else {
            OperateOption option = operate instanceof DefaultEntityOperate
                    ? ((DefaultEntityOperate) operate).getOption() : OperateOption.create();
            result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), operationData(operate), option);
            afterEntityOperation(operateKey, result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        forEachPlugin(p -> p.afterDoOperation(after));
        return result;
    }

    // The objects an entity operation runs on: the page's data entity.
    protected DynamicObject[] operationData(AbstractOperate operate) {
        return new DynamicObject[] {model.getDataEntity()};
    }

    protected void afterEntityOperation(String operateKey, OperationResult result) {
        if (result.isSuccess()) {
            model.setDataChanged(false);
        }
    }

    // The form actions that are not entity operations: new, refresh, close.
    protected void formOperation(String operateKey) {
        if ("new".equals(operateKey)) {
            model.createNewData();
        } else if ("close".equals(operateKey)) {
            close();
        } else if ("refresh".equals(operateKey)) {
            refreshData();
        }
    }

    // What the refresh action reloads.
    protected void refreshData() {
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /**
     * Does nothing here, unlike the platform, which sends the given page's pending client actions
     * to the browser.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    // beforeClosed (a plugin may cancel); then the page closes and the parent's closedCallBack gets the
    // data the page returned.
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        forEachPlugin(p -> p.beforeClosed(before));
        if (before.isCancel() || closed) {
            return;
        }
        closed = true;
        StandInHost.closed(this);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent == null || callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
        if (callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(event);
        } else {
            parent.forEachPlugin(p -> p.closedCallBack(event));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getEntityId() + ", " + getPageId() + "]";
    }
}
