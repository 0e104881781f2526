package kd.bos.org;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 组织列表插件基类
 */
public class OrgListPlugin extends AbstractListPlugin {

}
