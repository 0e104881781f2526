package kd.bos.org.biz.view;

/**
 * 组织视图方案编辑表单插件
 */
public abstract class OrgViewSchemaFormPlugin extends OrgViewSchemaBaseFormPlugin {

}
