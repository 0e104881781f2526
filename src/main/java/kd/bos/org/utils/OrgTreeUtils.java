/*
 * Helpers for organization trees shown either in a tree list (a ListView with its tree model) or
 * in a form tree control. The node lookups only walk nodes already loaded in memory.
 * searchFromLazyOrgTree instead queries a view's organizations from the database, builds each
 * match's ancestor path, and has loadPath load that path into the tree before focusing. Search,
 * row-click and initial-organization state live in the page cache, so calls on one page share them
 * and the remove methods reset them.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeModel;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织树工具：查找节点、在延迟加载的组织树中检索、展开与聚焦
 */
public class OrgTreeUtils {

    /**
     * 检索状态在页面缓存中的key前缀，后缀为"_oldSearchText"（上次检索的树和文本）
     */
    private static final String SEARCH_CACHE_PREFIX = "orgTreeSearch";
    /**
     * 上次检索的树和文本
     */
    private static final String SEARCH_TEXT_SUFFIX = "_oldSearchText";
    /**
     * 上次处理的列表行在页面缓存中的key
     */
    private static final String LIST_ROW_CLICK_CACHE_KEY = "orgTreeListRowClick";
    /**
     * 需要聚焦的初始组织在页面缓存中的key
     */
    private static final String INIT_ORG_ID_CACHE_KEY = "initOrgId";

    /**
     * 在已加载的树中查找节点，id按文本比较
     *
     * @param root 根节点
     * @param id 节点id
     * @return 节点，没有找到时返回null
     */
    public static TreeNode getNode(TreeNode root, Object id) {
        // Depth-first search that returns the first node whose id text equals id; for example, a
        // Long 100 matches node "100". Only children already loaded are visited.
        if (root == null || id == null) {
            return null;
        }
        String nodeId = String.valueOf(id);
        if (nodeId.equals(root.getId())) {
            return root;
        }
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode node = getNode(child, nodeId);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * 在树模型已加载的节点中查找节点
     *
     * @param id 节点id
     * @param treeModel 树模型
     * @return 节点，没有找到时返回null
     */
    public static TreeNode getNode(Object id, ITreeModel treeModel) {
        return getNode(treeModel.getRoot(), id);
    }

    /**
     * 收集节点及其已加载的全部下级节点的id
     *
     * @param node 节点
     * @param includeSelf 是否包含节点自身
     * @param nodeIds 收集的id
     */
    public static void getAllNodeId(TreeNode node, boolean includeSelf, List<String> nodeIds) {
        if (node == null) {
            return;
        }
        // Children are always added, even when the starting node is excluded. Ids are appended in
        // pre-order to the caller's list, which must not be null.
        if (includeSelf) {
            nodeIds.add(node.getId());
        }
        List<TreeNode> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (TreeNode child : children) {
            getAllNodeId(child, true, nodeIds);
        }
    }

    /**
     * 在延迟加载的组织树中检索组织（按编码、名称，或按id），加载其上级路径上的节点，展开并聚焦；
     * 再次以相同文本检索时定位到下一个匹配的组织
     *
     * @param searchParam 检索参数，回填需勾选的节点
     */
    public static void searchFromLazyOrgTree(OrgTreeSearchParam searchParam) {
        String searchText = searchParam.getSearchText();
        ListView listView = searchParam.getListView();
        IFormView view = listView != null ? listView : searchParam.getView();
        TreeView treeView = listView != null ? listView.getTreeView() : searchParam.getTreeView();
        // Blank text, or a missing view or tree, does nothing and shows no notice.
        if (searchText == null || searchText.trim().isEmpty() || view == null || treeView == null) {
            return;
        }
        // The left and right trees of the schema forms lie in one page, so the text is kept with its tree's key.
        IPageCache pageCache = view.getPageCache();
        String textCacheKey = SEARCH_CACHE_PREFIX + SEARCH_TEXT_SUFFIX;
        // The state is the tree key plus the text, with an empty key for a tree list; for example,
        // key k and text abc give "k:abc". The same state as last time marks a repeat search.
        String searchState = (listView != null ? "" : treeView.getKey()) + ":" + searchText;
        boolean searchAgain = searchState.equals(pageCache.get(textCacheKey));
        // The state is stored before any match is sought, so a search with no result still counts
        // as the previous one.
        pageCache.put(textCacheKey, searchState);

        QFilter viewFilter = searchParam.getViewId() != 0L
                ? new QFilter("structure.view", "=", searchParam.getViewId())
                : new QFilter("structure.view.number", "=", searchParam.getViewNumber());
        // Every organization of the view is loaded, ordered by long number so that matches come in
        // tree order. The parent column feeds the ancestor walk below.
        DynamicObjectCollection viewOrgs = QueryServiceHelper.query("bos_org",
                "id,number,name,structure.viewparent parent", new QFilter[] {viewFilter}, "structure.longnumber");
        Set<String> inRange = null;
        // With extra organization filters, a match must also pass them within the same view; a
        // null inRange lets any organization of the view match.
        if (!searchParam.getOrgFilterList().isEmpty()) {
            inRange = new HashSet<>();
            List<QFilter> filters = new ArrayList<>(searchParam.getOrgFilterList());
            filters.add(viewFilter);
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0]))) {
                inRange.add(org.getString("id"));
            }
        }
        Map<String, String> parentMap = new HashMap<>();
        List<String> matchIds = new ArrayList<>();
        for (DynamicObject org : viewOrgs) {
            String orgId = org.getString("id");
            parentMap.put(orgId, org.getString("parent"));
            // When searching by id, the text must equal the id exactly; otherwise it must be a
            // case-sensitive substring of the number or the name.
            boolean match = searchParam.isSearchById() ? searchText.equals(orgId)
                    : contains(org.getString("number"), searchText) || contains(org.getString("name"), searchText);
            // An id met in more than one row is kept once, at its first position.
            if (match && (inRange == null || inRange.contains(orgId)) && !matchIds.contains(orgId)) {
                matchIds.add(orgId);
            }
        }

        // The same text again finds the match after the focused one, starting over after the last.
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // For example, matches [a, b, c] with b focused and a repeat search try c first, then wrap
        // to a and b. A new text, or a focus outside the matches, starts at a.
        int start = searchAgain && matchIds.contains(focusNodeId) ? matchIds.indexOf(focusNodeId) + 1 : 0;
        for (int i = 0; i < matchIds.size(); i++) {
            String orgId = matchIds.get((start + i) % matchIds.size());
            List<String> path = new ArrayList<>();
            // Walks up parentMap, inserting at the front, to list the ancestors top-down. The walk
            // stops at a missing parent, at "0", or at an id already seen, which ends parent
            // cycles.
            for (String id = parentMap.get(orgId); id != null && !"0".equals(id) && !path.contains(id);
                    id = parentMap.get(id)) {
                path.add(0, id);
            }
            TreeNode node = loadPath(searchParam, listView, treeView, path, orgId);
            // A match whose path reaches no loaded node is skipped, and the next match is tried.
            if (node == null) {
                continue;
            }
            treeView.focusNode(node);
            searchParam.getCheckNodeIds().add(orgId);
            if (searchParam.isClickNode()) {
                treeView.treeNodeClick(node.getParentid(), node.getId());
            }
            // Only the first match that loads is focused; the notice below appears when none does,
            // including when nothing matched.
            return;
        }
        view.showTipNotification(ResManager.loadKDString("未找到符合条件的组织。", "OrgTreeUtils_0", "bos-org-formplugin"));
    }

    private static boolean contains(String value, String searchText) {
        return value != null && value.contains(searchText);
    }

    /**
     * 从树中已有的上级起依次加载并展开路径上的节点：树列表由树模型加载，表单由树的展开事件加载（记入其页面缓存）
     *
     * @param path 组织的上级，自上而下
     * @return 组织节点；不在树的范围内时返回null
     */
    private static TreeNode loadPath(OrgTreeSearchParam searchParam, ListView listView, TreeView treeView,
            List<String> path, String orgId) {
        // Appends the target to the caller's list, so the last path element is the organization
        // itself.
        path.add(orgId);
        TreeNode root = listView != null ? listView.getTreeModel().getRoot() : searchParam.getRootNode();
        int first = 0;
        // Finds the highest path element already present in the loaded tree and loads downward
        // from there; for example, path [r, a, b, o] with only r loaded gives first = 0.
        while (first < path.size() && getNode(root, path.get(first)) == null) {
            first++;
        }
        if (first == path.size()) {
            return null;
        }
        // parentId tracks the parent of the node to expand next, starting with the parent of the
        // first loaded node.
        String parentId = getNode(root, path.get(first)).getParentid();
        for (int i = first; i < path.size() - 1; i++) {
            TreeNode node = getNode(root, path.get(i));
            // Only tree lists use the model here, and a node whose children are already loaded is
            // not refreshed again.
            if (listView != null && node != null && (node.getChildren() == null || node.getChildren().isEmpty())) {
                listView.getTreeModel().refreshNode(path.get(i));
            }
            // Expands each ancestor from the top down; in the example above this expands r, a and
            // b, leaving b as parentId.
            treeView.queryTreeNodeChildren(parentId, path.get(i));
            parentId = path.get(i);
        }
        TreeNode node = getNode(root, orgId);
        // A tree list returns the found node or null. A form whose given root lacks the node gets
        // a new node with parentId as its parent and empty text.
        return node != null || listView != null ? node : new TreeNode(parentId, orgId, "");
    }

    /**
     * 清除全部检索状态
     *
     * @param pageCache 页面缓存
     */
    public static void removeAllSearchTreeNodeCache(IPageCache pageCache) {
        // The text state is the only state ever written, so removing it makes the next search
        // start again from the first match.
        removeSearchTreeNodeCache(pageCache, SEARCH_TEXT_SUFFIX);
    }

    /**
     * 清除一项检索状态（检索只记"_oldSearchText"；其它后缀下没有内容）
     *
     * @param pageCache 页面缓存
     * @param suffix 检索状态的后缀
     */
    public static void removeSearchTreeNodeCache(IPageCache pageCache, String suffix) {
        pageCache.remove(SEARCH_CACHE_PREFIX + suffix);
    }

    /**
     * 清除上次处理的列表行
     *
     * @param pageCache 页面缓存
     */
    public static void removeListRowClickCache(IPageCache pageCache) {
        pageCache.remove(LIST_ROW_CLICK_CACHE_KEY);
    }

    /**
     * 记录点击的列表行
     *
     * @param evt 列表行点击事件
     * @param pageCache 页面缓存
     * @return false：该行已处理过，无需再聚焦树节点
     */
    public static boolean focusTreeNodeAfterListRowClick(ListRowClickEvent evt, IPageCache pageCache) {
        Object pkValue = evt.getCurrentListSelectedRow() == null ? null
                : evt.getCurrentListSelectedRow().getPrimaryKeyValue();
        if (pkValue == null) {
            return false;
        }
        String rowPkId = pkValue.toString();
        // Clicking the same row twice in a row returns true, then false; a missing key returns
        // false.
        if (rowPkId.equals(pageCache.get(LIST_ROW_CLICK_CACHE_KEY))) {
            return false;
        }
        pageCache.put(LIST_ROW_CLICK_CACHE_KEY, rowPkId);
        return true;
    }

    /**
     * 展开组织的全部上级节点
     *
     * @param treeView 树控件
     * @param treeModel 树模型
     * @param orgId 组织id
     * @param loopController 已处理的节点，防止循环
     */
    public static void expandParentNode(TreeView treeView, ITreeModel treeModel, String orgId,
            List<String> loopController) {
        // loopController records every id visited, so a repeated id ends the walk instead of
        // recursing around a parent cycle; it must be a non-null, mutable list.
        if (orgId == null || loopController.contains(orgId)) {
            return;
        }
        loopController.add(orgId);
        TreeNode node = getNode(orgId, treeModel);
        // The walk ends at the first node not loaded in the model, or at one whose parent id is
        // blank.
        if (node == null) {
            return;
        }
        String parentId = node.getParentid();
        if (parentId == null || parentId.trim().isEmpty()) {
            return;
        }
        // Each parent is expanded before the recursion, so ancestors open from the organization
        // upward.
        treeView.expand(parentId);
        expandParentNode(treeView, treeModel, parentId, loopController);
    }

    /**
     * 页面缓存中有初始组织时，在树中按id检索并聚焦该组织，然后清除该缓存
     *
     * @param listView 树形列表
     * @param orgViewNumber 组织视图编码
     */
    public static void focusInitOrgTreeNode(ListView listView, String orgViewNumber) {
        IPageCache pageCache = listView.getPageCache();
        String initOrgId = pageCache.get(INIT_ORG_ID_CACHE_KEY);
        if (initOrgId == null || initOrgId.trim().isEmpty()) {
            return;
        }
        // The key is removed before searching, so each stored organization is focused at most
        // once, even if the search finds nothing.
        pageCache.remove(INIT_ORG_ID_CACHE_KEY);
        OrgTreeSearchParam searchParam = new OrgTreeSearchParam(initOrgId, listView, orgViewNumber);
        searchParam.setSearchById(true);
        searchParam.setClickNode(true);
        searchFromLazyOrgTree(searchParam);
    }

    /**
     * 勾选“显示全部组织”后按参数重建树的根节点，替换树模型和控件中的树并点击根节点
     *
     * @param listView 树形列表
     * @param param 组织树参数，id为0时从视图的根组织开始
     */
    public static void fireClickShowAllOrgCheckBox(ListView listView, OrgTreeParam param) {
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (root == null) {
            return;
        }
        // The resolved root's id replaces the requested one, so a request with id 0 fetches the
        // children of the actual root; the id must parse as a long.
        param.setId(Long.parseLong(root.getId()));
        List<TreeNode> children = OrgUnitServiceHelper.getTreeChildren(param);
        root.setChildren(children == null || children.isEmpty() ? null : children);
        root.setIsOpened(true);

        TreeView treeView = listView.getTreeView();
        // The old nodes are cleared and the model's root and current node replaced before the root
        // is added and clicked, so the model and the control hold the same tree when the click is
        // raised.
        treeView.deleteAllNodes();
        listView.getTreeModel().setRoot(root);
        listView.getTreeModel().setCurrentNodeId(root.getId());
        treeView.addNode(root);
        treeView.treeNodeClick(root.getParentid(), root.getId());
    }

    /**
     * 按显示格式生成组织树节点的名称
     *
     * @param number 编码
     * @param name 名称
     * @param format 显示格式："number"只显示编码，"number_name"显示编码和名称，其它只显示名称
     * @return 节点名称
     */
    public static String formatOrgTreeNodeName(String number, String name, String format) {
        // For example, number 01 and name HQ give "01", "01 HQ" or "HQ"; a null or unknown format
        // gives the name.
        if ("number".equals(format)) {
            return number;
        }
        if ("number_name".equals(format)) {
            return number + " " + name;
        }
        return name;
    }
}
