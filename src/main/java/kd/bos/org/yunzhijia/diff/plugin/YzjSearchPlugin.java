/*
 * Searches local orgs or users by the terms typed into a search box and lists the matches in an
 * entry grid. search builds a filter that ORs LIKE conditions, then sends datatype 1 to queryOrg
 * and datatype 2 to queryUser; both fill the grid through genResult. Double-clicking a row or
 * clicking its hyperlink opens the bos_yzj_data form as a modal, passing the row id and the
 * datatype as the custom params that YzjDataPlugin reads. Changing the datatype empties the grid.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 云之家查询插件类
 * 
 */
public class YzjSearchPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener, HyperLinkClickListener {

	/**
	 * 搜索框的字段名
	 */
	private static final String SEARCH_FIELD_NAME = "fieldName";
	/**
	 * 搜索框的查询值
	 */
	private static final String SEARCH_FIELD_VALUE = "value";
	/**
	 * 在模糊查询中使用的百分号(%)的字符串表示形式
	 */
	private static final String PERCENT_LABEL = "%";

	/**
	 * Registers this plugin with the search box and the entry grid; the null checks let the form
	 * work without either control.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Search search = getView().getControl("searchap");
		if (search != null) {
			search.addEnterListener(this);
		}
		EntryGrid entry = this.getControl("entryentity");
		if (entry != null) {
			entry.addRowClickListener(this);
			entry.addHyperClickListener(this);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		showDataForm(evt.getRowIndex());
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		showDataForm(evt.getRow());
	}

	/**
	 * Takes the id from the clicked row and the datatype from the header field, and stops with an
	 * error when the datatype is blank.
	 */
	private void showDataForm(int rowIndex) {
		DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowIndex);
		Object dataType = getModel().getValue("datatype");
		if (StringUtils.isBlank(dataType)) {
			getView().showErrorNotification(String.format(BaseMessage.getMessage("M00042", new Object[] { ResManager.loadKDString("数据类型", "YzjSearchPlugin_0", "bos-org-formplugin") })));
			return;
		}

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_yzj_data");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("datatype", dataType);
		// For orgs this id is a bos_org_structure id and for users a bos_user id, matching the
		// table YzjDataPlugin queries for each datatype.
		formShowParameter.setCustomParam("id", rowObj.getLong("id"));
		getView().showForm(formShowParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if ("datatype".equals(e.getProperty().getName())) {
			clearSearchResult();
		}
	}

	private void clearSearchResult() {
		IDataModel model = getModel();
		int rowCount = model.getEntryRowCount("entryentity");
		// Deletes from the last row to the first, so deleting a row never shifts the rows still to
		// be deleted.
		for (int i = rowCount - 1; i >= 0; i--) {
			model.deleteEntryRow("entryentity", i);
		}
	}

	@Override
	public void search(SearchEnterEvent evt) {
		IDataModel model = getModel();
		Object dataType = model.getValue("datatype");
		if (StringUtils.isBlank(dataType)) {
			getView().showErrorNotification(String.format(BaseMessage.getMessage("M00042", new Object[] { ResManager.loadKDString("数据类型", "YzjSearchPlugin_0", "bos-org-formplugin") })));
			return;
		}

		// 查询前需要把上次查询结果删除
		clearSearchResult();

		QFilter searchFilters = getSearchFilter(evt);
		if (searchFilters == null) {
			return;
		}

		// parseInt throws on non-numeric text; numbers other than 1 and 2 leave the grid empty.
		int type = Integer.parseInt(dataType.toString());
		switch (type) {
		case 1:
			queryOrg(searchFilters);
			break;
		case 2:
			queryUser(searchFilters);
			break;
		default:
			break;
		}
	}

	/**
	 * Works in two steps: it matches bos_org rows with the search filter, then lists the
	 * bos_org_structure rows for those orgs that pass the "01" view filter.
	 */
	private void queryOrg(QFilter searchFilters) {
		String selectFields = "id";

		DynamicObjectCollection dataObjCol;
		QFilter[] filters = { searchFilters };
		dataObjCol = QueryServiceHelper.query("bos_org", selectFields, filters);
		if (Utils.isListEmpty(dataObjCol)) {
			return;
		}

		List<Long> orgIds = new ArrayList<>(dataObjCol.size());
		for (DynamicObject org : dataObjCol) {
			orgIds.add(org.getLong("id"));
		}

		// The aliases number, name and openid match the column names that genResult reads.
		selectFields = "id,org.number number,fullname name,yzjorgid openid";
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		filters = new QFilter[] { viewFilter, orgFilter };
		dataObjCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
		genResult(dataObjCol);
	}

	private void queryUser(QFilter searchFilters) {
		String selectFields = "id,number,name,useropenid openid";
		DynamicObjectCollection dataObjCol;
		QFilter[] filters = { searchFilters };
		dataObjCol = QueryServiceHelper.query("bos_user", selectFields, filters);
		genResult(dataObjCol);
	}

	/**
	 * row starts at 0 because search always clears the grid before this runs.
	 */
	private void genResult(DynamicObjectCollection dataObjCol) {
		if (Utils.isListEmpty(dataObjCol)) {
			return;
		}

		int row = 0;
		IDataModel model = getModel();
		for (DynamicObject dataObj : dataObjCol) {
			model.createNewEntryRow("entryentity");
			model.setValue("id", dataObj.get("id"), row);
			model.setValue("openid", dataObj.get("openid"), row);
			model.setValue("number", dataObj.get("number"), row);
			model.setValue("name", dataObj.get("name"), row);
			row++;
		}
	}

	private QFilter getSearchFilter(SearchEnterEvent evt) {
		List<Map<String, Object>> paramList = evt.getSearchFields();
		if (CollectionUtils.isEmpty(paramList)) {
			return null;
		}

		QFilter searchFilters = null;
		for (Map<String, Object> param : paramList) {
			// Each search param holds a list of field names and a list of values; every field is
			// paired with every value.
			List<String> fields = (List<String>) param.get(SEARCH_FIELD_NAME);
			if (CollectionUtils.isEmpty(fields)) {
				continue;
			}

			for (String field : fields) {
				// For example, fields name and number with value "ab" give name like %ab% OR
				// number like %ab%.
				List<String> values = (List<String>) param.get(SEARCH_FIELD_VALUE);
				searchFilters = filterOr(searchFilters, field, values);
			}
		}

		return searchFilters;
	}

	private QFilter filterOr(QFilter searchFilters, String field, List<String> values) {
		if (CollectionUtils.isEmpty(values)) {
			return searchFilters;
		}
		for (String value : values) {
			// Blank values are skipped, so a search where every value is blank returns null and
			// search stops.
			if (StringUtils.isBlank(value)) {
				continue;
			}
			if (searchFilters == null) {
				searchFilters = new QFilter(field, "like", PERCENT_LABEL + value + PERCENT_LABEL);
			} else {
				searchFilters = searchFilters.or(new QFilter(field, "like", PERCENT_LABEL + value + PERCENT_LABEL));
			}
		}
		return searchFilters;
	}

}
