package kd.bos.org.duty;

import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * 组织关系树形列表插件基类
 */
public abstract class AbstractOrgRelationTreeListPlugin extends StandardTreeListPlugin {

}
