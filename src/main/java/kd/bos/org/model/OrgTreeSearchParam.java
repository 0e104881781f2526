/*
 * Carries a search over a lazily loaded organization tree and collects the node ids found for
 * checking. Three constructors suit three callers. One takes a form view, a tree control, a
 * page-cache key for the root node and a view number. Another takes a form view, a tree control, a
 * ready root node and a view id. The last takes a list view and a view number. Fields the chosen
 * constructor leaves out stay null or 0. The search text is fixed at construction, while flags and
 * the two lists are adjusted afterwards.
 */
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * 在延迟加载的组织树中检索组织的参数，检索后回填勾选的节点
 */
public class OrgTreeSearchParam {

    /**
     * 检索文本（编码或名称），按id检索时为组织id
     */
    private final String searchText;
    /**
     * 树所在的页面
     */
    private IFormView view;
    /**
     * 组织树控件
     */
    private TreeView treeView;
    /**
     * 树列表页面
     */
    private ListView listView;
    /**
     * 根节点在页面缓存中的key
     */
    private String rootNodeCacheKey;
    /**
     * 根节点
     */
    private TreeNode rootNode;
    /**
     * 组织视图编码
     */
    private String viewNumber;
    /**
     * 组织视图id
     */
    private long viewId;
    /**
     * 找到后是否点击节点
     */
    private boolean clickNode;
    /**
     * 是否按id检索
     */
    private boolean searchById;
    /**
     * 是否先查询下级再展开
     */
    private boolean queryBeforeExpend;
    /**
     * 检索到的需勾选节点id
     */
    private final List<String> checkNodeIds = new ArrayList<>();
    /**
     * 组织过滤条件
     */
    private final List<QFilter> orgFilterList = new ArrayList<>();

    /**
     * Root node is resolved later from the page cache by getRootNode, which reads the cache
     * through view, so view must not be null here.
     */
    public OrgTreeSearchParam(String searchText, IFormView view, TreeView treeView, String rootNodeCacheKey,
            String viewNumber) {
        this.searchText = searchText;
        this.view = view;
        this.treeView = treeView;
        this.rootNodeCacheKey = rootNodeCacheKey;
        this.viewNumber = viewNumber;
    }

    /**
     * Root node is given directly, so getRootNode returns it without reading the cache; viewNumber
     * stays null.
     */
    public OrgTreeSearchParam(String searchText, IFormView view, TreeView treeView, TreeNode rootNode,
            long viewId) {
        this.searchText = searchText;
        this.view = view;
        this.treeView = treeView;
        this.rootNode = rootNode;
        this.viewId = viewId;
    }

    /**
     * List-view variant: view, treeView, rootNode and rootNodeCacheKey stay null, so getRootNode
     * returns null.
     */
    public OrgTreeSearchParam(String searchText, ListView listView, String viewNumber) {
        this.searchText = searchText;
        this.listView = listView;
        this.viewNumber = viewNumber;
    }

    public String getSearchText() {
        return searchText;
    }

    public IFormView getView() {
        return view;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * 根节点：未直接给出时，读页面缓存中rootNodeCacheKey下的根节点
     */
    public TreeNode getRootNode() {
        if (rootNode == null && rootNodeCacheKey != null) {
            // The parsed node is not stored back into rootNode, so each call parses the cached
            // JSON again and returns a separate TreeNode.
            String rootNodeJson = view.getPageCache().get(rootNodeCacheKey);
            return rootNodeJson == null ? null : SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
        }
        return rootNode;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public long getViewId() {
        return viewId;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }

    public boolean isSearchById() {
        return searchById;
    }

    public void setSearchById(boolean searchById) {
        this.searchById = searchById;
    }

    public void setQueryBeforeExpend(boolean queryBeforeExpend) {
        this.queryBeforeExpend = queryBeforeExpend;
    }

    /**
     * Returned as is, not copied, so ids added through it are seen by every holder of this
     * parameter.
     */
    public List<String> getCheckNodeIds() {
        return checkNodeIds;
    }

    public List<QFilter> getOrgFilterList() {
        return orgFilterList;
    }
}
