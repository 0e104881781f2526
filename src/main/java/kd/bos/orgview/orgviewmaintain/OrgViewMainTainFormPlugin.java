/*
 * View-schema maintenance form that applies no tree-type filter and resets to a fresh record after
 * each delete.
 */
package kd.bos.orgview.orgviewmaintain;

import kd.bos.org.biz.view.OrgViewSchemaBaseFormPlugin;
import kd.bos.orm.query.QFilter;

public class OrgViewMainTainFormPlugin extends OrgViewSchemaBaseFormPlugin {

	@Override
	public QFilter getTreeTypeFilter() {
		return null;
	}

	@Override
	protected void afterDeleteViewSchema() {
		getModel().createNewData();
	}
}
