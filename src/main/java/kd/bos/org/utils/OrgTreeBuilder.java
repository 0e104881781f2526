/*
 * Appends a disabled or frozen suffix to an organization tree node's text, based on the
 * organization's status map.
 */
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;

/**
 * 组织树节点的构建与显示
 */
public class OrgTreeBuilder {

    /**
     * 按组织的状态更新节点的标签：禁用的组织标“(禁用)”，封存的组织标“(封存)”
     *
     * @param node 树节点
     * @param dataMap 组织状态，"enable"为false表示禁用，"structure.isfreeze"为true表示封存
     * @param extra 保留参数
     */
    public static void updateNodeLabel(TreeNode node, Map<String, Object> dataMap, Object extra) {
        if (node == null || dataMap == null) {
            return;
        }
        String label = null;
        // Disabled is checked first, so an organization that is both disabled and frozen only gets
        // the disabled suffix.
        if (Boolean.FALSE.equals(dataMap.get("enable"))) {
            label = ResManager.loadKDString("%1$s(禁用)", "OrgTreeBuilder_0", "bos-org-formplugin", new Object[0]);
        } else if (Boolean.TRUE.equals(dataMap.get("structure.isfreeze"))) {
            label = ResManager.loadKDString("%1$s(封存)", "OrgTreeBuilder_1", "bos-org-formplugin", new Object[0]);
        }
        if (label == null) {
            return;
        }
        String text = node.getText() == null ? "" : node.getText();
        // 已带同一标签时不重复添加
        if (!text.endsWith(String.format(label, ""))) {
            // The label is a format that takes the node text as its first argument. Formatting it
            // with "" gives the bare suffix tested above, and formatting it with the text appends
            // that suffix.
            node.setText(String.format(label, text));
        }
    }
}
