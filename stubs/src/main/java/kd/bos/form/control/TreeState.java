// Stand-in for the kd.bos host platform: client state of a tree (focused node, checked and expanded ids).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeState {
    private Map<String, Object> focusNode;
    private final List<String> checkedNodeIds = new ArrayList<>();
    private final List<String> expandedNodeIds = new ArrayList<>();

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public String getFocusNodeId() {
        return focusNode == null || focusNode.get("id") == null ? null : focusNode.get("id").toString();
    }

    public void setFocusNode(String parentId, String nodeId) {
        focusNode = new HashMap<>();
        focusNode.put("id", nodeId);
        focusNode.put("parentid", parentId);
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    public List<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }
}
