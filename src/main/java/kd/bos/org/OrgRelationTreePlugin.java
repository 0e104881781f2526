/*
 * Maintains delegation relations between organizations for each relation type: a tree lists the
 * visible types, the left grid holds the organizations of one side and the right grid holds the
 * counterparts of the focused left row. Every edit also rewrites a JSON working copy in the page
 * cache. It is keyed by type id and maps a left organization id to string maps for its right rows.
 * A presence flag marks unsaved changes. Saving, inside a new transaction, deletes queued relation
 * ids, inserts rows with a blank id and updates the rest. The selected tab picks which side is on
 * the left, so switching tabs inverts the working copy and reloads it.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.org.biz.view.OrgViewSchemaRefrenceChecker;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织协作关系管理
 */
public class OrgRelationTreePlugin extends AbstractTreeListPlugin implements TreeNodeClickListener,
        RowClickEventListener, TabSelectListener, HyperLinkClickListener {

  // 关系类型表(bos_org_typerelation)
  public static final String ENTITY_TYPERELATION = "bos_org_typerelation";
  // 组织关系表(bos_org_orgrelation)
  public static final String ENTITY_ORGRELATION = "bos_org_orgrelation";
  // 组织关系条件表(bos_org_relationcond)
  public static final String ENTITY_ORGRELATION_COND = "bos_org_relationcond";
  // 左侧组织分录
  private static final String LEFT_ENTRY = "leftentry";
  // 右侧组织与条件
  private static final String RIGHT_ENTRY = "rightentry";
  // 以“受托”为列
  private static final String TAB_TOORGTAB = "toorgtab";
  // 受托
  private static final String TOORG = "toorg";
  // 委托
  private static final String FROMORG = "fromorg";
  /**
   * Presence-only flag: handlers put an empty string and callers test get(...) != null, so the
   * value carries nothing. Its presence means the working copy holds unsaved changes, and it
   * triggers the save prompts before a node switch, before the type form opens and before the page
   * closes.
   */
  private static final String IS_CONDITION_CHANGED = "is_condition_changed";
  public static final String RELATIONCONDCACHE = "relationCondCache";

  // 错误时的底色(红)
  private static final String ERROR_COLOR = "#FD6C6A";
  // 默认底色(白)
  private static final String DEFAULT_COLOR = "#FFFFFF";

  /**
   * Keys of the images that open the new-type form, the edit-type form and the delete
   * confirmation; the new and edit keys also serve as confirm callback ids in confirmCallBack and
   * confirmNo.
   */
  private static final String IMG_NEW = "img_new";

  private static final String IMG_EDIT = "img_edit";

  private static final String IMG_DEL = "img_del";

  /**
   * Key of the type tree; its focused node id is "0" for the root and a type primary key
   * otherwise, and every handler treats "0" or blank as no type selected.
   */
  private static final String TREEVIEWAP = "treeviewap";

  private static final String BAR_SAVE = "bar_save";

  /**
   * Page cache key holding the selected tab key; toorgtab puts the entrusted organization on the
   * left, and any other value puts the entrusting one there.
   */
  private static final String SELECTTAB = "selectTab";

  /**
   * Field keys of the two default flags; they name both the grid columns and the keys inside each
   * right-row map of the working copy, and only one of the two columns is visible per tab.
   */
  private static final String IS_DEFAULT_FROMORG = "isdefaultfromorg";

  private static final String IS_DEFAULT_TOORG = "isdefaulttoorg";

  /**
   * Field on the condition table and on the right grid that points to a relation; condition rows
   * are found and deleted through it.
   */
  private static final String ORG_RELATION = "orgrelation";

  /**
   * Field holding the business object a condition applies to; each key of a cached condition map
   * becomes one row with this field.
   */
  private static final String BIZ_OBJECT = "bizobject";

  /**
   * 切换节点时保存确认框的回调标识
   */
  private static final String SAVE_DATA = "SAVE_DATA";

  // 是否指定条件从数据库取
  private static final String IS_CONDITION_FROM_DB = "isconditionfromdb";

  // 委托方类型
  private static final String FROM_TYPE = "fromtype";

  // 受托方类型
  private static final String TO_TYPE = "totype";

  /**
   * 记录当前被选中的节点
   */
  private static final String CUR_RELATION_TYPEID = "curRelationTypeId";

  // 左侧组织
  private static final String LEFT_ORG = "leftorg";

  // 右侧组织
  private static final String RIGHT_ORG = "rightorg";

  // 删除左侧分录时，待删除组织的缓存key
  private static final String DELETE_LEFT_ENTRY_ORG = "deleteLeftEntryOrg";

  // 删除右侧分录时，待删除组织的缓存key
  private static final String DELETE_RIGHT_ENTRY_ORG = "deleteRightEntryOrg";

  // 记录删除的关系单据id，以控制保存时删除的数据
  private static final String DELETED_RELATION = "deletedRelation";
  /**
   * Keys inside each right-row map of the working copy: the saved relation id, which is blank
   * while unsaved, the right organization id and the condition JSON.
   */
  private static final String ORG_RELATION_ID = "orgRelationId";
  private static final String RIGHT_ORGID = "rightOrgId";
  private static final String CONDITION = "condition";

  // 按委托方导入
  private static final String OPERATE_IMPORT_BY_FROMORG = "importbyfromorg";
  /**
   * Toolbar items that are hidden together with save when the user lacks save permission.
   */
  private static final String BAR_IMPORT_BY_FROMORG = "bar_importbyfromorg";
  // 按受托方导入
  private static final String OPERATE_IMPORT_BY_TOORG = "importbytoorg";
  private static final String BAR_IMPORT_BY_TOORG = "bar_importbytoorg";

  // 描述
  private static final String DESCRIPTION = "description";

  /**
   * Registers click handlers for the type images, item handlers for the toolbars, and node, row,
   * hyperlink and tab listeners; the null checks let the plugin run on a layout that lacks any of
   * those controls.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(new String[] {IMG_NEW, IMG_EDIT, IMG_DEL, "conditionlink"});
    this.addItemClickListeners(
        new String[] {IMG_NEW, IMG_EDIT, IMG_DEL, "leftbar", "rightbar", "tbmain"});
    TreeView tv = this.getControl(TREEVIEWAP);
    if (tv != null) {
      tv.addTreeNodeClickListener(this);
    }

    EntryGrid leftEntry = this.getControl(LEFT_ENTRY);
    if (leftEntry != null) {
      leftEntry.addRowClickListener(this);
    }

    EntryGrid rightEntry = this.getControl(RIGHT_ENTRY);
    if (rightEntry != null) {
      rightEntry.addHyperClickListener(this);
    }

    // 添加页签监听事件
    Tab tab = this.getControl("tabap");
    if (tab != null) {
      tab.addTabSelectListener(this);
    }
  }

  /**
   * Save and both imports are hidden once, after binding, when the permission check fails;
   * otherwise the toolbars keep their layout state.
   */
  @Override
  public void afterBindData(EventObject e) {

    // 没有保存权限的，没有保存和导入菜单
        if (!this.hasSavePermission()) {
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE,BAR_IMPORT_BY_FROMORG,BAR_IMPORT_BY_TOORG);
        }

  }

  /**
   * 判断是否由保存权限
   *
   * @return
   */
  private boolean hasSavePermission() {

        // The permission result is stored in the page cache as "true" or "false" after the first
        // check, so later calls from treeNodeClick skip the permission service; a missing entry
        // means not yet checked.
        String hasSavePermissionCache =
            this.getPageCache().get("hasSavePermission");
        boolean hasSavePermission = false;
        if (hasSavePermissionCache == null) {
            hasSavePermission = PermissionServiceHelper.checkPermission(RequestContext.get()
                .getCurrUserId(), this.getView().getFormShowParameter().getAppId(),
                "bos_org_orgrelation_tree", "0=KX5+QVF5+R");
            this.getPageCache()
                .put("hasSavePermission", Boolean.toString(hasSavePermission));
        } else {
      hasSavePermission = Boolean.parseBoolean(hasSavePermissionCache);
    }

    return hasSavePermission;
  }

  /**
   * A new data load puts the entrusted tab first, rebuilds the tree with no type selected and
   * locks the editing panels until a type node is clicked.
   */
  @Override
  public void afterCreateNewData(EventObject event) {

    // 新单加载，缺省选中“以受托组织”页签
    this.getPageCache().put(SELECTTAB, TAB_TOORGTAB);

    this.initTree();
    this.switchDefaultOrgVisible();

    // 加载前禁用卡片的编辑按钮
    this.enableEditPanel(false);

  }

  /**
   * 根据选择的页签，切换主组织列对应的类型及是否缺省列的切换
   */
  private void switchDefaultOrgVisible() {
        // On the entrusted tab only the entrusting default column is shown, and the other way
        // round; any tab value other than toorgtab counts as the entrusting layout.
        String curTab = this.getPageCache().get(SELECTTAB);
        if (TAB_TOORGTAB.equals(curTab)) {
            this.getView().setVisible(Boolean.TRUE, IS_DEFAULT_FROMORG);
            this.getView().setVisible(Boolean.FALSE, IS_DEFAULT_TOORG);
        } else {
            this.getView().setVisible(Boolean.FALSE, IS_DEFAULT_FROMORG);
            this.getView().setVisible(Boolean.TRUE, IS_DEFAULT_TOORG);
        }

    }

  /**
   * 初始化树,子节点为业务协作类型
   */
  private void initTree() {
        // The cached view schema numbers belong to the previous type, so they are cleared first;
        // the titles set at the end therefore come out blank until a node is loaded.
        this.getPageCache().remove(FROM_TYPE);
        this.getPageCache().remove(TO_TYPE);

        TreeView tv = this.getControl(TREEVIEWAP);
        tv.deleteAllNodes();
        // The root gets id "0". Its children are the visible types ordered by number, keyed by
        // primary key and labelled with the localized name.
        TreeNode root = new TreeNode("", "0",
                ResManager.loadKDString("业务协作类型", "OrgRelationTreePlugin_0",
                "bos-org-formplugin", new Object[0]));

        final QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
        final QFilter[] filters = {visibleFilter};
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load(OrgRelationTreePlugin.ENTITY_TYPERELATION, "totype,fromtype,name", filters,
                        "number");
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                TreeNode treeNode = new TreeNode("0", dynamicObject.getPkValue().toString(),
                        dynamicObject.getLocaleString("name").getLocaleValue());
                root.addChild(treeNode);
            }
        }
        root.setIsOpened(true);
        tv.addNode(root);
        tv.focusNode(root);
        // Forgetting the current type id means the next click on any type node, even the previous
        // one, loads it instead of returning early.
        this.getPageCache().remove(CUR_RELATION_TYPEID);
        this.getModel().deleteEntryData(LEFT_ENTRY);
        this.getModel().deleteEntryData(RIGHT_ENTRY);

        // 按当前页签切换左右两侧标题
        this.switchRelationEntryTitle(this.getPageCache().get(SELECTTAB));
    }

  /**
   * 处理委托方受托方标题问题
   *
   * @param curTabName
   */
  private void switchRelationEntryTitle(String curTabName) {
    // Besides relabelling the panels, this stores the tab key, so it is also the point where
    // SELECTTAB changes on a tab switch.
    this.getPageCache().put(SELECTTAB, curTabName);
    String fromTypeTabName = ResManager.loadKDString("委托方", "OrgRelationTreePlugin_1",
        "bos-org-formplugin", new Object[0]);
    String toTypeTabName = ResManager.loadKDString("受托方", "OrgRelationTreePlugin_2",
        "bos-org-formplugin", new Object[0]);
    Map<String, Object> propertiesMap;
    // On toorgtab the left panel is the entrusted side, titled with the view schema of the to
    // type, and the right panel is the entrusting side with the from type; the else branch mirrors
    // this.
    if (TAB_TOORGTAB.equals(curTabName)) {
      propertiesMap = new HashMap<>(1);
      propertiesMap.put("text", new LocaleString(toTypeTabName));
      // 左侧为受托方
      this.getView().updateControlMetadata("leftadvconap", propertiesMap);

      propertiesMap = new HashMap<>(1);
      propertiesMap.put("text", new LocaleString(fromTypeTabName));
      // 右侧为委托方
      this.getView().updateControlMetadata("rightadvconap", propertiesMap);

      Label leftDutyTitle = this.getControl("leftdutytitle");
      leftDutyTitle.setText(this.getViewSchemaName(TO_TYPE));
      Label rightDutyTitle = this.getControl("rightdutytitle");
      rightDutyTitle.setText(this.getViewSchemaName(FROM_TYPE));
    } else {
      // 左侧为委托方
      propertiesMap = new HashMap<>(1);
      propertiesMap.put("text", new LocaleString(fromTypeTabName));
      this.getView().updateControlMetadata("leftadvconap", propertiesMap);

      // 右侧为受托方
      propertiesMap = new HashMap<>(1);
      propertiesMap.put("text", new LocaleString(toTypeTabName));
      this.getView().updateControlMetadata("rightadvconap", propertiesMap);

      Label leftDutyTitle = this.getControl("leftdutytitle");
      leftDutyTitle.setText(this.getViewSchemaName(FROM_TYPE));
      Label rightDutyTitle = this.getControl("rightdutytitle");
      rightDutyTitle.setText(this.getViewSchemaName(TO_TYPE));
    }

  }

  /**
   * 获取组织关系类型对应组织方案的名称
   *
   * @param treeType
   * @return
   */
  private String getViewSchemaName(String treeType) {
        // Turns the view schema number cached under fromtype or totype into its display name from
        // the org view schema entity; a blank number or a missing record yields an empty title.
        String bizNumber = this.getPageCache().get(treeType);
        if (StringUtils.isBlank(bizNumber)) {
            return "";
        }

        final QFilter numberFilter = new QFilter("fnumber", "=", bizNumber);
        final QFilter[] filters = {numberFilter};
        DynamicObject viewschemaObj = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org_biz", "fname", filters);
        if (viewschemaObj == null) {
            return "";
        }

        return viewschemaObj.getString("fname");
    }

  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {

        // Runs before itemClick: cancelling here stops save or right-add from reaching itemClick.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BAR_SAVE:
                // Save is refused while any left organization has no right rows;
                // isHasEmptyRelation also paints those rows red, and the message names the missing
                // side according to the tab.
                if (this.isHasEmptyRelation()) {
                    String curTabName = this.getPageCache().get(SELECTTAB);
                    if (OrgRelationTreePlugin.TAB_TOORGTAB.equals(curTabName)) {
                        this.getView().showErrorNotification(OrgMessage.getMessage("M00032"));
                    } else {
                        this.getView().showErrorNotification(OrgMessage.getMessage("M00033"));
                    }
                    evt.setCancel(true);
                }
                break;
            case "rightadd":
                this.addOrgToRightEntry(evt);
                break;
            default:
                break;
        }

  }

  /**
   * 右侧组织增加时的校验
   *
   * @param evt
   */
  private void addOrgToRightEntry(BeforeItemClickEvent evt) {

        // Right organizations are attached to the focused left org, so exactly one left row must
        // be in focus. More than one selected row, an empty left grid or no focus cancels the
        // click with a tip.
        EntryGrid leftEntry = this.getControl(LEFT_ENTRY);
        int[] selectRows = leftEntry.getEntryState().getSelectedRows();
        if (selectRows != null && selectRows.length > 1) {
            if (OrgRelationTreePlugin.TAB_TOORGTAB
                    .equals(this.getPageCache().get(SELECTTAB))) {
                this.getView().showTipNotification(OrgMessage.getMessage("M00034"));
            } else {
                this.getView().showTipNotification(OrgMessage.getMessage("M00035"));
            }
            evt.setCancel(true);
            return;
        }

        if (CollectionUtils.isEmpty(this.getModel().getEntryEntity(LEFT_ENTRY))
                || leftEntry.getEntryState() == null || leftEntry.getEntryState().getFocusRow() < 0) {
            if (OrgRelationTreePlugin.TAB_TOORGTAB.equals(this.getPageCache().get(SELECTTAB))) {
                this.getView().showTipNotification(OrgMessage.getMessage("M00036"));
            } else {
                this.getView().showTipNotification(OrgMessage.getMessage("M00037"));
            }
            evt.setCancel(true);
        }

    }

  /**
   * 判断组织关系是否存在空关系的配置 1. 如果空关系，单元格底色为红色 2. 否则，肯定有对外协作方，检查并去掉其单元格的颜色
   *
   * @return
   */
  private boolean isHasEmptyRelation() {
        // Checks the working copy of the current type against the left grid and colours the rows.
        // If no type is current or the grid is empty, there is nothing to check. Example: left
        // rows for orgs 10, 11 and 12, where only 11 has right rows, give markList [0, 2] and
        // normalList [1]. Rows 0 and 2 turn red and the method returns true.
        String curRelationTypeId = this.getPageCache().get(CUR_RELATION_TYPEID);
        if (StringUtils.isBlank(curRelationTypeId)) {
            return false;
        }

        Map<String, List<Map<String, String>>> relationMap =
                this.getCurrentRelationCache(curRelationTypeId);
        // An empty working copy clears the change flag, and every left row with an organization is
        // then marked below.
        if (relationMap == null || relationMap.isEmpty()) {
            this.getPageCache().remove(OrgRelationTreePlugin.IS_CONDITION_CHANGED);
        }

        DynamicObjectCollection leftEntryCol = this.getModel().getEntryEntity(LEFT_ENTRY);
        if (Utils.isListEmpty(leftEntryCol)) {
            this.getPageCache().remove(OrgRelationTreePlugin.IS_CONDITION_CHANGED);
            return false;
        }
        boolean isHasEmptyRelation = false;
        List<Integer> markList = new ArrayList<>();
        List<Integer> normalList = new ArrayList<>();
        isHasEmptyRelation =
                isHasEmptyRelation(leftEntryCol, relationMap, isHasEmptyRelation, markList, normalList);

        EntryGrid grid = this.getControl(LEFT_ENTRY);
        // Rows that now have counterparts lose any earlier red marking because their colour is
        // reset.
        if (!normalList.isEmpty()) {
            int[] indexArr = new int[normalList.size()];
            int index = 0;
            for (Integer rowIndex : normalList) {
                indexArr[index++] = rowIndex;
            }

            // 正常
            grid.setRowBackcolor(null, indexArr);
        }

        if (isHasEmptyRelation) {
            int[] markIndexArr = new int[markList.size()];
            int index = 0;
            for (Integer rowIndex : markList) {
                markIndexArr[index++] = rowIndex;
            }

            // 空关系标记
            grid.setRowBackcolor(ERROR_COLOR, markIndexArr);
        }
        return isHasEmptyRelation;
    }

  /**
   * Sorts left rows by index into markList or normalList: a row is marked when the working copy
   * has no list, or an empty list, under its organization id. Rows without an organization are
   * skipped and land in neither list. The flag passed in is only ever set to true and is then
   * returned.
   */
  private boolean isHasEmptyRelation(DynamicObjectCollection leftEntryCol,
      Map<String, List<Map<String, String>>> relationMap, boolean isHasEmptyRelation,
      List<Integer> markList, List<Integer> normalList) {
    int leftEntryCount = leftEntryCol.size();
    for (int i = 0; i < leftEntryCount; i++) {
      DynamicObject leftEntryObj = leftEntryCol.get(i);
      DynamicObject orgObj = leftEntryObj.getDynamicObject(LEFT_ORG);
      if (orgObj == null) {
        continue;
      }

      if (relationMap == null || Utils.isListEmpty(relationMap.get(orgObj.getString("id")))) {
        isHasEmptyRelation = true;
        markList.add(i);
      } else {
        normalList.add(i);
      }
    }
    return isHasEmptyRelation;
  }

  @Override
  public void itemClick(ItemClickEvent evt) {

        // Right-add arrives here only after beforeItemClick let it pass; save returns at once when
        // no type is current.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BAR_SAVE:
                this.save();
                break;
            case "leftadd":
                this.showOrgF7(true);
                break;
            case "rightadd":
                this.showOrgF7(false);
                break;
            default:
                break;
        }
    }

    /**
     * The import operations open the matching import list only after the operation has run; other
     * operation keys get only the base class handling.
     */
    @Override
  public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
    super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey) {
            case OPERATE_IMPORT_BY_FROMORG:
                this.showImportList("bos_org_relation_ipbyfo");
                break;
            case OPERATE_IMPORT_BY_TOORG:
                this.showImportList("bos_org_relation_ipbyto");
                break;
            default:
                break;
        }

  }

  private void showImportList(String formId) {
    ListShowParameter showListForm = ShowFormHelper.createShowListForm(formId, true, 0, false);
    this.getView().showForm(showListForm);
  }

  /**
   * Row removal spans two events. The organizations of the rows being deleted can be read only
   * here, before the model drops them, so they are parked in the page cache and consumed in
   * afterDeleteRow. Any entry other than the left one is treated as the right one.
   */
  @Override
  public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    super.beforeDeleteRow(e);
    int[] indexArr = e.getRowIndexs();
    if (indexArr == null || indexArr.length == 0) {
      return;
    }

    String entryName = e.getEntryProp().getName();
    if (LEFT_ENTRY.equals(entryName)) {
      this.beforeDeleteLeftEntryRow(indexArr);
    } else {
      this.beforeDeleteRightEntryRow(indexArr);
    }
  }

  /**
   * Collects the org ids of the left rows about to go, skipping missing rows and rows without an
   * organization; nothing is cached when none remain, so afterDeleteRow then finds no key.
   */
  private void beforeDeleteLeftEntryRow(int[] indexArr) {
    List<String> orgList = new ArrayList<>();
    for (int index : indexArr) {
      DynamicObject leftEntryObj = this.getModel().getEntryRowEntity(LEFT_ENTRY, index);
      if (leftEntryObj == null) {
        continue;
      }

      DynamicObject orgObj = leftEntryObj.getDynamicObject(LEFT_ORG);
      if (orgObj == null) {
        continue;
      }

      orgList.add(orgObj.getString("id"));
    }

    if (!orgList.isEmpty()) {
      this.getPageCache().put(DELETE_LEFT_ENTRY_ORG, SerializationUtils.toJsonString(orgList));
    }
  }

  /**
   * Does the same for the right grid as the left-side method does for the left grid, under its own
   * cache key, so the two sides never mix.
   */
  private void beforeDeleteRightEntryRow(int[] indexArr) {
    List<String> orgList = new ArrayList<>();
    for (int index : indexArr) {
      DynamicObject rightEntryObj = this.getModel().getEntryRowEntity(RIGHT_ENTRY, index);
      if (rightEntryObj == null) {
        continue;
      }

      DynamicObject orgObj = rightEntryObj.getDynamicObject(OrgRelationTreePlugin.RIGHT_ORG);
      if (orgObj == null) {
        continue;
      }

      orgList.add(orgObj.getString("id"));
    }

    if (!orgList.isEmpty()) {
      this.getPageCache().put(DELETE_RIGHT_ENTRY_ORG, SerializationUtils.toJsonString(orgList));
    }
  }

  /**
   * The working copy is updated before focus moves because, for the left grid, the row click below
   * rebuilds the right grid from it.
   */
  @Override
  public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    super.afterDeleteRow(e);
    this.updateCacheAfterDeleteEntry();

    int[] rowIndexs = e.getRowIndexs();
    if (rowIndexs == null || rowIndexs.length <= 0) {
      return;
    }

    // The grid is taken from the entry that fired the event, so this can be the right entry.
    EntryGrid entryGrid = this.getControl(e.getEntryProp().getName());
    // Focuses the row just above the last deleted index, kept within the rows left, so deleting
    // row 0 clicks the new row 0 and deleting the last rows 3 and 4 clicks row 2.
    int rowIndex = Math.max(0, Math.min(rowIndexs[rowIndexs.length - 1] - 1,
        this.getModel().getEntryRowCount(e.getEntryProp().getName()) - 1));
    entryGrid.entryRowClick(rowIndex);
  }

  /**
   * Applies parked row deletes to the working copy of the current type. Removed pairs that already
   * exist in the database have their relation ids appended to the queue that the next save reads,
   * and the change flag is set. Both side handlers run on every delete, and each reads and clears
   * its own parked key. There is nothing to do without a current type or with an empty working
   * copy.
   */
  private void updateCacheAfterDeleteEntry() {
    String curRelationTypeId = this.getPageCache().get(CUR_RELATION_TYPEID);
    if (StringUtils.isBlank(curRelationTypeId)) {
      return;
    }

    Map<String, List<Map<String, String>>> relationMap =
        this.getCurrentRelationCache(curRelationTypeId);
    if (relationMap == null || relationMap.isEmpty()) {
      return;
    }

    // The queue grows across several deletes until a save, so the earlier JSON list is read back
    // and extended rather than replaced.
    String deletedCache = this.getPageCache().get(DELETED_RELATION);
    List<String> deleteList = null;
    if (StringUtils.isNotBlank(deletedCache)) {
      deleteList = (List<String>) SerializationUtils.fromJsonString(deletedCache, List.class);
    }

    if (deleteList == null) {
      deleteList = new ArrayList<>(1);
    }

    this.deleteLeftEntry(relationMap, deleteList);
    this.deleteRightEntry(relationMap, deleteList);
    this.getPageCache().put(OrgRelationTreePlugin.DELETED_RELATION, SerializationUtils.toJsonString(deleteList));

    this.getPageCache().put(curRelationTypeId, SerializationUtils.toJsonString(relationMap));
    this.getPageCache().put(OrgRelationTreePlugin.IS_CONDITION_CHANGED,"");

  }

  /**
   * Each removed left org drops its whole right list from the working copy. Relation ids that are
   * blank, because they were never saved, or "0" are not queued. The right grid is emptied because
   * it showed the counterparts of a left row that may be gone.
   */
  private void deleteLeftEntry(Map<String, List<Map<String, String>>> relationMap,
                               List<String> deleteList) {
    String leftOrgCache = this.getPageCache().get(DELETE_LEFT_ENTRY_ORG);
    this.getPageCache().remove(DELETE_LEFT_ENTRY_ORG);
    if (StringUtils.isBlank(leftOrgCache)) {
      return;
    }

    List<String> leftOrgList =
        (List<String>) SerializationUtils.fromJsonString(leftOrgCache, List.class);
    if (Utils.isListEmpty(leftOrgList)) {
      return;
    }

    for (String leftOrg : leftOrgList) {
      List<Map<String, String>> rightMapList = relationMap.get(leftOrg);
      if (Utils.isListNotEmpty(rightMapList)) {
          for (Map<String, String> map : rightMapList) {
              String orgRelationId = map.get(ORG_RELATION_ID);
              if (StringUtils.isNotBlank(orgRelationId) && !"0".equals(orgRelationId)) {
                  deleteList.add(orgRelationId);
              }
          }
      }

      relationMap.remove(leftOrg);
    }

    this.getModel().deleteEntryData(RIGHT_ENTRY);
  }

  /**
   * Removes the deleted right orgs from the list of the focused left org, queueing saved relation
   * ids, and stops early once every parked id is matched. Example: left org 10 has rows {right 20,
   * relation 500} and {right 21, blank relation}. Deleting both queues only "500", empties the
   * list and removes key 10, so the org then counts as having no relation.
   */
  private void deleteRightEntry(Map<String, List<Map<String, String>>> relationMap,
                                List<String> deleteList) {
    String leftOrg = this.getLeftOrgForDeleteRightEntry();
    if (StringUtils.isBlank(leftOrg)) {
      return;
    }

    List<Map<String, String>> rightMapList = relationMap.get(leftOrg);
    if (rightMapList == null) {
      return;
    }

    if (!rightMapList.isEmpty()) {
      List<String> rightOrgList = this.getRightOrgFromCache();
        Iterator<Map<String, String>> iterator = rightMapList.iterator();
        while (iterator.hasNext()) {
            Map<String, String> map = iterator.next();
            String rightOrgId = map.get(RIGHT_ORGID);
            if (!(rightOrgList.contains(rightOrgId))) {
                continue;
            }

            String orgRelationId = map.get(ORG_RELATION_ID);
            if (StringUtils.isNotBlank(orgRelationId) && !"0".equals(orgRelationId)) {
                deleteList.add(orgRelationId);
            }

            // iterator.remove drops the entry while the list is being walked, which a plain list
            // remove inside the for-each would not allow.
            iterator.remove();
            rightOrgList.remove(rightOrgId);
            if (rightOrgList.isEmpty()) {
                break;
            }
        }
    }
    if (rightMapList.isEmpty()) {
      relationMap.remove(leftOrg);
    }
  }

  /**
   * The right grid always shows the counterparts of the focused left row, so that row's
   * organization is the key whose list was edited; no focus, no row or no organization yields "".
   */
  private String getLeftOrgForDeleteRightEntry() {
    EntryGrid leftEntry = this.getControl(LEFT_ENTRY);
    if (leftEntry.getEntryState() == null || leftEntry.getEntryState().getFocusRow() < 0) {
      return "";
    }

    int leftEntryIndex = leftEntry.getEntryState().getFocusRow();
    DynamicObject leftEntryObj = this.getModel().getEntryRowEntity(LEFT_ENTRY, leftEntryIndex);
    if (leftEntryObj == null) {
      return "";
    }

    DynamicObject leftOrgObj = leftEntryObj.getDynamicObject(LEFT_ORG);
    if (leftOrgObj == null) {
      return "";
    }

    return leftOrgObj.getString("id");
  }

  /**
   * Reads and removes the parked right org ids in one step, so a delete is applied at most once.
   * It returns a new empty list instead of null so callers can call contains and remove freely.
   */
  private List<String> getRightOrgFromCache() {
    String rightOrgCache = this.getPageCache().get(DELETE_RIGHT_ENTRY_ORG);
    this.getPageCache().remove(DELETE_RIGHT_ENTRY_ORG);
    if (StringUtils.isBlank(rightOrgCache)) {
      return new ArrayList<>();
    }

    List<String> rightOrgList =
        (List<String>) SerializationUtils.fromJsonString(rightOrgCache, List.class);
    if (Utils.isListEmpty(rightOrgList)) {
      return new ArrayList<>();
    }

    return rightOrgList;
  }

  /**
   * 保存组织关系数据
   *
   */
  private void save() {
        // Nothing is saved while no type is selected. The transaction is opened with requiresNew.
        // On any exception the message is shown and the transaction is marked for rollback. The
        // lines after doSave are then skipped, so the working copy and change flag stay as they
        // were.
        String curRelationTypeId = this.getPageCache().get(CUR_RELATION_TYPEID);
    if (StringUtils.isBlank(curRelationTypeId)) {
      return;
    }

        try (TXHandle txHandle = TX.requiresNew()) {
          try {

      doSave(curRelationTypeId);

      IPageCache pageCache = this.getPageCache();
      pageCache.remove(IS_CONDITION_CHANGED);
      // After a successful save the working copy of the type is dropped, so the reload below reads
      // fresh ids from the database and new rows are no longer treated as unsaved.
      pageCache.remove(curRelationTypeId);

      TreeView tv = this.getControl(TREEVIEWAP);
            String focusNodeId = tv.getTreeState().getFocusNodeId();

            // 重新加载页面
            pageCache.put(CUR_RELATION_TYPEID, "");
            tv.treeNodeClick("", focusNodeId);

      this.getView().showSuccessNotification(BaseMessage.getMessage("M00021"));
          } catch (Exception e) {
      this.getView().showErrorNotification(BaseMessage.getMessage("M00022") + e.getMessage());
      txHandle.markRollback();
          }
        }
  }

  /**
   * 批量保存数据
   *
   * @param curRelationTypeId
   */
  private void doSave(String curRelationTypeId) {
    // Queued deletes run before anything else, even when the working copy turns out to be empty;
    // an empty copy then ends the save and clears the change flag.
    this.deleteRelation();

    Map<String, List<Map<String, String>>> relationMap =
        this.getCurrentRelationCache(curRelationTypeId);
    if (relationMap == null || relationMap.isEmpty()) {
      this.getPageCache().remove(OrgRelationTreePlugin.IS_CONDITION_CHANGED);
      return;
    }

        String selectTab = this.getPageCache().get(SELECTTAB);

    // 区分是更新还是新增
        List<Long> updateRelationIds = new ArrayList<>();
        Map<Long, Map<String, String>> updateRelationMap = new HashMap<>();
        Map<Long, String> updateRelationCondMap = new HashMap<>();
    List<DynamicObject> addRelationList = new ArrayList<>();
    List<DynamicObject> addConditionList = new ArrayList<>();

    // Ids are allocated in one batch for exactly the rows with a blank relation id. The loop below
    // must skip the same empty lists and visit entries in the same order as genRelationIds,
    // because idIndex advances through idArr once per blank id. Example: two new pairs under one
    // left org get idArr[0] and idArr[1].
    long[] idArr = this.genRelationIds(relationMap);
    int idIndex = 0;

    for (Map.Entry<String, List<Map<String, String>>> entry : relationMap.entrySet()) {
      List<Map<String, String>> rightEntryList = entry.getValue();
      if (Utils.isListEmpty(rightEntryList)) {
        continue;
      }

      String leftOrgId = entry.getKey();

      for (Map<String, String> rightEntryMap : rightEntryList) {
        String orgRelationId = rightEntryMap.get(ORG_RELATION_ID);
        String condition = rightEntryMap.get(CONDITION);
        if (StringUtils.isBlank(orgRelationId)) {
          long id = idArr[idIndex++];
            this.addRelation(id, condition, selectTab, leftOrgId, rightEntryMap, curRelationTypeId,
                    addRelationList, addConditionList);
        } else {
                Long orgRelationIdLong = Long.valueOf(orgRelationId);
                updateRelationIds.add(orgRelationIdLong);
                updateRelationMap.put(orgRelationIdLong, rightEntryMap);
                // Conditions still only in the database were never read into the cache, so they stay.
                if (!"1".equals(rightEntryMap.get(IS_CONDITION_FROM_DB))) {
                    updateRelationCondMap.put(orgRelationIdLong, condition);
                }
        }
      }
    }

    // New relations are saved before their condition rows, which point at the preassigned relation
    // ids.
    int relationCount = addRelationList.size();
    if (relationCount > 0) {
      SaveServiceHelper.save(addRelationList.toArray(new DynamicObject[relationCount]));
    }

    int conditionCount = addConditionList.size();
    if (conditionCount > 0) {
      SaveServiceHelper.save(addConditionList.toArray(new DynamicObject[conditionCount]));
    }

    // 更新
    this.updateRelation(updateRelationIds, updateRelationMap);
    this.updateCondition(updateRelationCondMap);
  }

  private void addRelation(long id, String condition, String selectTab, String leftOrgId,
                           Map<String, String> rightEntryMap, String curRelationTypeId, List<DynamicObject> addRelationList,
                           List<DynamicObject> addConditionList) {
    // Maps left and right back to entrusting and entrusted by tab: on toorgtab the left org is the
    // entrusted one (toorg) and the right org is the entrusting one (fromorg); on the other tab it
    // is the reverse.
    String fromOrgId = "";
    String toOrgId = "";
    String rightOrgId = rightEntryMap.get(RIGHT_ORGID);
    if (TAB_TOORGTAB.equals(selectTab)) {
        fromOrgId = rightOrgId;
        toOrgId = leftOrgId;
    } else {
        fromOrgId = leftOrgId;
        toOrgId = rightOrgId;
    }

    DynamicObject relationObj =
            BusinessDataServiceHelper.newDynamicObject(ENTITY_ORGRELATION);
    relationObj.set("id", id);
    relationObj.set("typerelation", curRelationTypeId);
    relationObj.set(OrgRelationTreePlugin.FROMORG, fromOrgId);
    relationObj.set(OrgRelationTreePlugin.TOORG, toOrgId);
    relationObj.set(OrgRelationTreePlugin.IS_DEFAULT_FROMORG, rightEntryMap.get(IS_DEFAULT_FROMORG));
    relationObj.set(OrgRelationTreePlugin.IS_DEFAULT_TOORG, rightEntryMap.get(IS_DEFAULT_TOORG));
    addRelationList.add(relationObj);

    // A condition is a JSON list of maps from business object to condition text, and every map
    // entry becomes one condition row on the new relation. Example: [{"a":"x","b":"y"}] yields two
    // rows, bizobject a with condition x and bizobject b with condition y.
    if (StringUtils.isBlank(condition)) {
      return;
    }

    List<Map<String, String>> conditionList =
            (List<Map<String, String>>) SerializationUtils.fromJsonString(condition, List.class);
    for (Map<String, String> conditionMap : conditionList) {
      for (Map.Entry<String, String> conditionEntry : conditionMap.entrySet()) {
        DynamicObject conditionObj =
                BusinessDataServiceHelper.newDynamicObject(ENTITY_ORGRELATION_COND);
        conditionObj.set(ORG_RELATION, id);
        conditionObj.set(BIZ_OBJECT, conditionEntry.getKey());
        conditionObj.set(CONDITION, conditionEntry.getValue());

        addConditionList.add(conditionObj);
      }
    }
  }

  /**
   * Counts the right rows whose relation id is blank across all left orgs and asks the ORM for
   * that many long ids of the relation entity; zero new rows gives an empty array without calling
   * the generator.
   */
  private long[] genRelationIds(Map<String, List<Map<String, String>>> relationMap) {
    int count = 0;
    for (Map.Entry<String, List<Map<String, String>>> entry : relationMap.entrySet()) {
      List<Map<String, String>> rightEntryList = entry.getValue();
      if (Utils.isListEmpty(rightEntryList)) {
        continue;
      }

      for (Map<String, String> rightEntryMap : rightEntryList) {
        String orgRelationId = rightEntryMap.get(ORG_RELATION_ID);
        if (StringUtils.isBlank(orgRelationId)) {
          count++;
        }
      }
    }

    if (count == 0) {
      return new long[] {};
    }

    return ORM.create().genLongIds(ENTITY_ORGRELATION, count);
  }

  /**
   * 删除关系类型
   */
  private void deleteRelationType() {
    // Deletes the focused type with everything under it. The ids of its relations are read first,
    // then their condition rows are deleted, then the relations and finally the type itself, so no
    // condition row outlives its relation. Afterwards the working copy is dropped and the page is
    // reset.
    TreeView tv = this.getControl(TREEVIEWAP);
    String focusNodeIdStr = tv.getTreeState().getFocusNodeId();
    if (StringUtils.isBlank(focusNodeIdStr)) {
      return;
    }

    Long focusNodeId = Long.valueOf(focusNodeIdStr);
    List<Long> relationList = new ArrayList<>();
    final QFilter[] filters = {new QFilter("typerelation", "=", focusNodeId)};
    DataSet dataSet = QueryServiceHelper.queryDataSet(
        OrgRelationTreePlugin.class.getName() + ".deleteRelationType", ENTITY_ORGRELATION, "id",
        filters, "");
    // The finally block closes the data set even when reading a row fails.
    try {
      for (Row row : dataSet) {
        relationList.add(row.getLong("id"));
      }
    } finally {
      if (dataSet != null) {
        dataSet.close();
      }
    }

    if (!relationList.isEmpty()) {
      DeleteServiceHelper.delete(ENTITY_ORGRELATION_COND,
          new QFilter[] {new QFilter(ORG_RELATION, "in", relationList)});
      DeleteServiceHelper.delete(ENTITY_ORGRELATION, filters);
    }
    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_TYPERELATION),
        new Object[] {focusNodeId});

    this.removeCache();
    // 重新加载数据
    this.clickRootTreeNode();
  }

  /**
   * 删除组织关系
   */
  private void deleteRelation() {
        // Called only from doSave inside the save transaction. Turns the queued id strings into
        // longs, skipping blanks, then deletes those relations by primary key and after that their
        // condition rows; a blank or empty queue deletes nothing.
        String deletedCache = this.getPageCache().get(DELETED_RELATION);
    if (StringUtils.isBlank(deletedCache)) {
      return;
    }

    List<String> deleteList =
        (List<String>) SerializationUtils.fromJsonString(deletedCache, List.class);
    if (Utils.isListNotEmpty(deleteList)) {
      List<Long> relationIds = new ArrayList<>(deleteList.size());
      for (String id : deleteList) {
        if (StringUtils.isNotBlank(id)) {
          relationIds.add(Long.valueOf(id));
        }
      }

            MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_ORGRELATION);
            DeleteServiceHelper.delete(type, relationIds.toArray());

            QFilter relationFilter = new QFilter(ORG_RELATION, "in", relationIds);
            final QFilter[] filters = {relationFilter};
            DeleteServiceHelper.delete(OrgRelationTreePlugin.ENTITY_ORGRELATION_COND, filters);
        }
    }

    /**
     * 批量更新默认关系(isdefault)
     *
     * @param updateRelationIds
     * @param updateRelationMap
     */
  private void updateRelation(List<Long> updateRelationIds,
      Map<Long, Map<String, String>> updateRelationMap) {
    // Only the default flags of existing relations change here. The rows are loaded with just id
    // and the two flags, set from the right-row maps matched by id, and saved back; ids no longer
    // in the database are simply not loaded.
    if (updateRelationIds.isEmpty()) {
      return;
    }

    final QFilter idFilter = new QFilter("id", "in", updateRelationIds);
    final QFilter[] filters = {idFilter};
    DynamicObject[] relationObjArr =
        BusinessDataServiceHelper.load(ENTITY_ORGRELATION, "id,isdefaultfromorg,isdefaulttoorg", filters);
    if (relationObjArr == null || relationObjArr.length == 0) {
      return;
    }

    for (DynamicObject relationObj : relationObjArr) {
      Map<String, String> rightEntryMap = updateRelationMap.get(relationObj.getLong("id"));
      if (rightEntryMap != null) {
        relationObj.set(IS_DEFAULT_FROMORG, rightEntryMap.get(IS_DEFAULT_FROMORG));
        relationObj.set(IS_DEFAULT_TOORG, rightEntryMap.get(IS_DEFAULT_TOORG));
      }
    }

    SaveServiceHelper.save(relationObjArr);
  }

    /**
     * Receives existing relations whose condition flag is not "1", that is, whose conditions were
     * edited on this page; for them the condition rows are replaced wholesale.
     */
    private void updateCondition(Map<Long, String> updateRelationCondMap) {
        if (updateRelationCondMap.isEmpty()) {
            return;
        }

        int count = updateRelationCondMap.size();
        List<Long> deleteList = new ArrayList<>(count);
        List<DynamicObject> addConditionList = new ArrayList<>(count);

    for (Map.Entry<Long, String> relationEntry : updateRelationCondMap.entrySet()) {
            Long relationId = relationEntry.getKey();
      // Every relation given here has its conditions deleted and rebuilt from the cached JSON, so a
      // blank condition ends up with none.
      deleteList.add(relationId);

      String condition = relationEntry.getValue();
      if (StringUtils.isBlank(condition)) {
        continue;
      }

      List<Map<String, String>> conditionMapList =
          (List<Map<String, String>>) SerializationUtils.fromJsonString(condition, List.class);
            for (Map<String, String> conditionMap : conditionMapList) {
                for (Map.Entry<String, String> conditionEntry : conditionMap.entrySet()) {
                    DynamicObject conditionObj =
                            BusinessDataServiceHelper.newDynamicObject(ENTITY_ORGRELATION_COND);
            conditionObj.set(ORG_RELATION, relationId);
            conditionObj.set(BIZ_OBJECT, conditionEntry.getKey());
            conditionObj.set(CONDITION, conditionEntry.getValue());

            addConditionList.add(conditionObj);
          }
        }
      }

      QFilter relationFilter = new QFilter(ORG_RELATION, "in", deleteList);
      final QFilter[] filters = {relationFilter};
      DeleteServiceHelper.delete(ENTITY_ORGRELATION_COND, filters);

      int conditionCount = addConditionList.size();
      if (conditionCount > 0) {
        SaveServiceHelper.save(addConditionList.toArray(new DynamicObject[conditionCount]));
      }

    }

  /**
   * 弹出组织，并排除掉已选择的组织
   *
   * @param isOpenLeftOrgF7 是否是打开左侧的组织F7控件
   */
  private void showOrgF7(boolean isOpenLeftOrgF7) {
        // Opens the organization picker for one grid, limited to the organization function of that
        // side. On toorgtab the left grid uses the to type and the right grid the from type; the
        // other tab swaps them. With a blank or root focus it only shows a tip.
        TreeView tv = this.getControl(TREEVIEWAP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();
    if (StringUtils.isBlank(focusNodeId) || "0".equals(focusNodeId)) {
        this.getView().showTipNotification(OrgMessage.getMessage("M00038"));
      return;
    }

        String selectTab = this.getPageCache().get(SELECTTAB);
    String entryId = "";
    String orgFieldName = "";
    String orgFuncId = "";
    if (isOpenLeftOrgF7) {
      entryId = LEFT_ENTRY;
      orgFieldName = LEFT_ORG;

      if (OrgRelationTreePlugin.TAB_TOORGTAB.equals(selectTab)) {
        orgFuncId = this.getPageCache().get(OrgRelationTreePlugin.TO_TYPE);
      } else {
        orgFuncId = this.getPageCache().get(OrgRelationTreePlugin.FROM_TYPE);
      }
    } else {
      entryId = RIGHT_ENTRY;
      orgFieldName = RIGHT_ORG;

      if (OrgRelationTreePlugin.TAB_TOORGTAB.equals(selectTab)) {
        orgFuncId = this.getPageCache().get(OrgRelationTreePlugin.FROM_TYPE);
      } else {
        orgFuncId = this.getPageCache().get(OrgRelationTreePlugin.TO_TYPE);
      }
    }

        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", true);
    // When the type gives no function number for that side, "15" is passed instead.
    if (StringUtils.isBlank(orgFuncId)) {
      lsp.setCustomParam("orgFuncId", "15");
    } else {
      lsp.setCustomParam("orgFuncId", orgFuncId);
    }

    this.addShowOrgF7Filter(entryId, orgFieldName, lsp);
    // The entry key is the close callback id, so closedCallBack knows which grid to fill.
    lsp.setCloseCallBack(new CloseCallBack(this, entryId));
    this.getView().showForm(lsp);
  }

  /**
   * Limits the picker to enabled organizations that are not already in the given grid. For the
   * right grid that means the rows shown for the focused left org, which are the counterparts
   * already stored for it.
   */
  private void addShowOrgF7Filter(String entryId, String orgFieldName, ListShowParameter lsp) {
    int orgListCount = this.getModel().getEntryRowCount(entryId);
    List<Object> selectedOrgList = new ArrayList<>(orgListCount);
    for (int i = 0; i < orgListCount; i++) {
      DynamicObject org = (DynamicObject) this.getModel().getValue(orgFieldName, i);
      if (org != null) {
        selectedOrgList.add(org.getPkValue());
      }
    }

    QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
    if (!selectedOrgList.isEmpty()) {
      QFilter orgFilter = new QFilter("id", "not in", selectedOrgList);
      enableFilter = enableFilter.and(orgFilter);
    }

    lsp.getListFilterParameter().getQFilters().add(enableFilter);
  }

  /**
   * 行切换时，加载条件明细
   *
   * @param evt
   */
  @Override
  public void entryRowClick(RowClickEvent evt) {

        // Only clicks on the left grid rebuild the right grid.
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            String evtKey = ((EntryGrid) source).getKey();
            if (LEFT_ENTRY.equals(evtKey)) {
                this.leftEntryRowClick(evt);
            }
        }

    // 记录当前选中行
    this.getPageCache().put("entryRowClickIndex", Integer.toString(evt.getRow()));
  }

  /**
   * Rebuilds the right grid from the working copy for the clicked left row. Nothing happens
   * without a current type, a cached copy or an organization in the row. The right grid is cleared
   * even when the org has no list, so a newly added left org shows an empty right side.
   */
  private void leftEntryRowClick(RowClickEvent evt) {
    String curRelationTypeId = this.getPageCache().get(CUR_RELATION_TYPEID);
    if (StringUtils.isBlank(curRelationTypeId)) {
      return;
    }

    String orgRelationCache = this.getPageCache().get(curRelationTypeId);
    if (StringUtils.isBlank(orgRelationCache)) {
      return;
    }

    DynamicObject leftOrgObj = (DynamicObject) this.getModel().getValue(LEFT_ORG, evt.getRow());
    if (leftOrgObj == null) {
      return;
    }

    Map<String, List<Map<String, String>>> orgConditionMap =
        (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(orgRelationCache,
            Map.class);
    String leftOrgId = leftOrgObj.getString("id");
    List<Map<String, String>> rightEntryMapList = orgConditionMap.get(leftOrgId);

    this.getModel().deleteEntryData(OrgRelationTreePlugin.RIGHT_ENTRY);
    // Rows are filled one by one between beginInit and endInit, and the grid is refreshed once
    // with updateView afterwards.
    if (Utils.isListNotEmpty(rightEntryMapList)) {
      // 开始锁定
      this.getModel().beginInit();

      for (Map<String, String> rightEntryMap : rightEntryMapList) {
        this.createRightEntryRow(rightEntryMap);
      }

      // 解锁定
      this.getModel().endInit();
      this.getView().updateView(OrgRelationTreePlugin.RIGHT_ENTRY);
    }
  }

  /**
   * 分录加载的顺序如下： 1. 缓存中取treenode节点对应的组织归属关系 2. 直接从数据库拉明细关系到分录中
   *
   * @param evt
   */
  @Override
  public void treeNodeClick(TreeNodeEvent evt) {

        // A click on the root resets the page to the type list and clears number, name and
        // description; a click on the node that is already current does nothing.
        String nodeId = evt.getNodeId().toString();

        if ("0".equals(nodeId)) {

            this.initTree();
            // 根结点禁用卡片的编辑按钮
            this.enableEditPanel(false);

            this.setTypeRelationInfo(nodeId);

            return;
        }
        // 目前选中的是页面树节点
        String oldNodeId = this.getPageCache().get(CUR_RELATION_TYPEID);
        if (nodeId.equals(oldNodeId)) {
      return;
    }

    // The editing panels are enabled only when the user has save permission.
    this.enableEditPanel(this.hasSavePermission());

        // Without pending changes the old node's working copy is discarded, so returning to it
        // later reloads from the database. With pending changes the switch waits for the user's
        // answer in confirmCallBack or confirmNo, and CUR_RELATION_TYPEID still names the old node
        // meanwhile.
        if (this.getPageCache().get(IS_CONDITION_CHANGED) == null) {
            if (StringUtils.isNotBlank(oldNodeId)) {
                this.getPageCache().remove(oldNodeId);
            }

      // 1、载入组织关系
      this.loadOrgRelation(nodeId);

      // 2、切换当前组织关系标识
      this.getPageCache().put(CUR_RELATION_TYPEID, nodeId);
    } else {
      // 当前数据有改变，后弹出保存对话框
      ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(SAVE_DATA, this);
      // Button labels are remapped: Cancel carries "save changes" and Yes carries "switch
      // directly", so confirmNo saves and confirmCallBack discards.
      Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
      btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
          ResManager.loadKDString("保存更改", "OrgRelationTreePlugin_4",
              "bos-org-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接切换", "OrgRelationTreePlugin_3",
                "bos-org-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;

        this.getView().showConfirm(BaseMessage.getMessage("M00023"),
                "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

    }
  }

  /**
   * 启用或禁用卡片的编辑按钮
   *
   * @param enable true为启用，false为禁用
   */
  private void enableEditPanel(boolean enable) {
        this.getView().setEnable(enable, "splitpanelap1", "tabap", "flexpanelap2", BAR_SAVE);
  }

  /**
   * Handles the Yes button of the confirms raised here, and any other result goes to confirmNo.
   * For delete, Yes removes the type. For SAVE_DATA it discards the old node's changes and queued
   * deletes, then loads the focused node. For img_new and img_edit it saves and reloads the
   * current node. For close it clears the change flag first, so beforeClosed lets the close
   * through.
   */
  @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();

    if (!MessageBoxResult.Yes.equals(event.getResult())) {
      // 如果用户选择了取消之后执行一段内部业务方法
      confirmNo(callBackId);
      return;
    }

        // Read before save runs, so img_new and img_edit reload the node that was current when the
        // prompt opened, even though save blanks this key.
        String nodeId = this.getPageCache().get(CUR_RELATION_TYPEID);

        switch (callBackId) {
            case "delete":
                // 选择了删除节点
                this.deleteRelationType();
                break;
            case SAVE_DATA:
                TreeView tv = this.getControl(TREEVIEWAP);
                String focusNodeId = tv.getTreeState().getFocusNodeId();

                this.removeCache();

                // 1、载入组织关系
                this.loadOrgRelation(focusNodeId);
                break;
            case IMG_NEW:
                // 保存更新后，重新加载当前节点的组织关系
                this.save();
                this.loadOrgRelation(nodeId);
                break;
            case IMG_EDIT:
                this.save();
                this.loadOrgRelation(nodeId);
                break;
            case "close":
                this.getPageCache().remove(OrgRelationTreePlugin.IS_CONDITION_CHANGED);
                this.getView().close();
                break;
            default:
                break;
        }

    }

  /**
   * 如果用户选择了取消之后执行一段内部业务方法
   *
   * @param callBackId
   */
  private void confirmNo(String callBackId) {
        // Handles the answers other than Yes. For SAVE_DATA, whose Cancel button reads "save
        // changes", the old node is saved and then the focused node is loaded; without a focused
        // node the old id is used. For img_new and img_edit the changes are discarded before the
        // type form opens. For close and delete nothing happens, so the page stays as it is.
        String nodeId = this.getPageCache().get(CUR_RELATION_TYPEID);

        if (SAVE_DATA.equals(callBackId)) {
      this.save();
            TreeView tv = this.getControl(TREEVIEWAP);
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            if (StringUtils.isBlank(focusNodeId)) {
        focusNodeId = nodeId;
      }
      this.loadOrgRelation(focusNodeId);
        } else if (IMG_NEW.equals(callBackId)) {
      this.removeCache();
      this.showAddTypeRelationForm(null);
        } else if (IMG_EDIT.equals(callBackId)) {
            TreeView tv = this.getControl(TREEVIEWAP);
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            if ("0".equals(focusNodeId) || StringUtils.isBlank(focusNodeId)) {
        this.getView().showTipNotification(OrgMessage.getMessage("M00038"));
      } else {
        this.removeCache();
        this.showAddTypeRelationForm(focusNodeId);
      }
    }
  }

  /**
   * Discards all unsaved state of the current type: the flag, the queued deletes and the working
   * copy. Blanking the current id lets the next load or node click run.
   */
  private void removeCache() {

    // 1、移除改变标识
        IPageCache pageCache = this.getPageCache();
        pageCache.remove(IS_CONDITION_CHANGED);
        // Deletions not saved are dropped with the other changes.
        pageCache.remove(DELETED_RELATION);

        String oldCache = this.getPageCache().get(CUR_RELATION_TYPEID);
        if (StringUtils.isNotBlank(oldCache)) {
            this.getPageCache().remove(oldCache);
        }
        this.getPageCache().put(CUR_RELATION_TYPEID, "");

  }

  /**
   * 加载组织关系数据
   *
   * @param nodeId
   */
  private void loadOrgRelation(String nodeId) {
    // Loads a type into both grids, and the cache entry decides the source. No entry means a first
    // visit and a database query. A cached JSON is reused, with only the side types re-read. A
    // blank entry leaves the map empty.
    if (StringUtils.isBlank(nodeId)) {
      return;
    }

    this.switchDefaultOrgVisible();

    // Both grids are cleared first so that rows of the previous type never mix with the new one.
    this.getModel().deleteEntryData(LEFT_ENTRY);
    this.getModel().deleteEntryData(RIGHT_ENTRY);
    this.getPageCache().put(CUR_RELATION_TYPEID, nodeId);

        String orgRelationCache = this.getPageCache().get(nodeId);
    Map<String, List<Map<String, String>>> relationMap =
        new HashMap<String, List<Map<String, String>>>();
    if (orgRelationCache == null) {
      // 缓存中无数据，则执行查询
      this.loadOrgRelationFromDb(nodeId, relationMap);
    } else if (StringUtils.isNotBlank(orgRelationCache)) {
      relationMap =
          (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(
              orgRelationCache, Map.class);
      // 重新查询关系类型
      this.queryRelationType(nodeId);
    }

        this.setTypeRelationInfo(nodeId);
    // 构造分录数据
    this.createOrgRelationEntry(relationMap);
    // 缺省选中首行
    this.setSelectRows(OrgRelationTreePlugin.LEFT_ENTRY, 0);

    // 切换右侧标示
    this.switchRelationEntryTitle(this.getPageCache().get(SELECTTAB));
  }

  /**
   * Selects the given row only when the left grid has more rows than that index, so an empty grid
   * selects nothing.
   */
  private void setSelectRows(String entryKey, int row) {
    EntryGrid entryGrid = this.getControl(entryKey);
    if (this.getModel().getEntryEntity(LEFT_ENTRY).size() > row) {
      entryGrid.selectRows(row);
    }
  }

  /**
   * 根据节点ID，设置业务类型编码及名称
   *
   * @param typeRelationId
   */
  private void setTypeRelationInfo(String typeRelationId) {

        // The root node clears number, name and description; other nodes take them from a per-node
        // cache that is filled on first use.
        String number = "";
        String name = "";
        String description = "";

    boolean isRootNode = "0".equals(typeRelationId);
    if (!isRootNode) {
            Map<String, String> typeRelationMap = getNodeInfoFromPageCache(typeRelationId);
            number = typeRelationMap.get("number");
            name = typeRelationMap.get("name");
            description = typeRelationMap.get(OrgRelationTreePlugin.DESCRIPTION);
    }
    this.getModel().setValue(DESCRIPTION, description);
    this.getModel().setValue("number", number);
    this.getModel().setValue("name", name);
  }

    /**
     * 获取节点基础信息
     *
     * @param typeRelationId
     * @return
     */
    private Map<String, String> getNodeInfoFromPageCache(String typeRelationId) {
        // Node details are cached under the node id plus "_info", apart from the working copy
        // under the bare id, so removing the working copy keeps them. A missing type record
        // returns an empty map and is not cached, so the next call queries again.
        Map<String, String> typeRelationMap = new HashMap<>(3);

        String nodeInfoCache =
                this.getPageCache().get(typeRelationId + "_info");
        if (StringUtils.isBlank(nodeInfoCache)) {
            DynamicObject dynamicObject = queryRelationTypeObj(typeRelationId);

            if (dynamicObject != null) {
                typeRelationMap.put("number", dynamicObject.getString("number"));
                typeRelationMap.put("name", dynamicObject.getString("name"));
                typeRelationMap
                        .put(OrgRelationTreePlugin.DESCRIPTION, dynamicObject.getString(DESCRIPTION));

                // 用于缓存节点基础信息到本地缓存
                this.getPageCache().put(typeRelationId + "_info",
                        SerializationUtils.toJsonString(typeRelationMap));
            }
        } else {
            typeRelationMap =
                    (Map<String, String>) SerializationUtils.fromJsonString(nodeInfoCache, Map.class);
        }
        return typeRelationMap;
    }

  /**
   * 从数据库加载关联的组织关系
   *
   * @param nodeId
   * @param relationMap
   */
  private void loadOrgRelationFromDb(
      String nodeId, Map<String, List<Map<String, String>>> relationMap) {
        // Builds the working copy from the database. Relations of the type are read ordered by
        // entrusted, then entrusting org number, and each is placed under its left org according
        // to the tab. Every row is marked isconditionfromdb "1", so its conditions are read from
        // the database on demand and left alone on save until edited.
        String selectFields = "id,typerelation.fromtype fromtype,typerelation.totype totype,toorg,fromorg,isdefaultfromorg,isdefaulttoorg";
        final QFilter typeFilter = new QFilter("typerelation", "=", Long.valueOf(nodeId));
        final QFilter[] filters = {typeFilter};
        DynamicObjectCollection relationCol = QueryServiceHelper
            .query(OrgRelationTreePlugin.ENTITY_ORGRELATION, selectFields, filters,
                    "toorg.number,fromorg.number");
        // With no relations nothing is cached under the node id, so the next visit queries again;
        // only the side types are cached.
        if (Utils.isListEmpty(relationCol)) {
            // 清空缓存中的数据
            this.getPageCache().put("conditionCache", "");
            this.queryRelationType(nodeId);

      return;
    }
        String fromtype = "";
        String totype = "";
        boolean isSelectedToTab =
                OrgRelationTreePlugin.TAB_TOORGTAB.equals(this.getPageCache().get(SELECTTAB));
        // fromtype and totype come from the relation type joined through typerelation, and the
        // filter fixes that type, so every row carries the same pair and the last one read is
        // cached.
        for (DynamicObject relationObj : relationCol) {
            fromtype = relationObj.getString(OrgRelationTreePlugin.FROM_TYPE);
            totype = relationObj.getString(OrgRelationTreePlugin.TO_TYPE);

            String orgRelationId = relationObj.getString("id");

            String rightOrgId = "";
            String leftOrgId = "";
            if (isSelectedToTab) {
                rightOrgId = relationObj.getString(OrgRelationTreePlugin.FROMORG);
                leftOrgId = relationObj.getString(OrgRelationTreePlugin.TOORG);
            } else {
                leftOrgId = relationObj.getString(OrgRelationTreePlugin.FROMORG);
                rightOrgId = relationObj.getString(OrgRelationTreePlugin.TOORG);
            }

            List<Map<String, String>> rightEntryMapList = relationMap.get(leftOrgId);
            if (rightEntryMapList == null) {
                rightEntryMapList = new ArrayList<>();
                relationMap.put(leftOrgId, rightEntryMapList);
            }
            Map<String, String> rightEntryMap = this.getNewRightEntryMap(orgRelationId, rightOrgId);
            rightEntryMap.put(OrgRelationTreePlugin.IS_CONDITION_FROM_DB, "1");

            rightEntryMap.put("baseleftorg", leftOrgId);
            rightEntryMap.put(IS_DEFAULT_FROMORG, relationObj.getString(IS_DEFAULT_FROMORG));
            rightEntryMap.put(IS_DEFAULT_TOORG, relationObj.getString(IS_DEFAULT_TOORG));
            rightEntryMapList.add(rightEntryMap);
        }

        // 缓存数据信息
        String orgRelationCache = SerializationUtils.toJsonString(relationMap);
        this.getPageCache().put(nodeId, orgRelationCache);
        this.getPageCache().put(OrgRelationTreePlugin.FROM_TYPE, fromtype);
        this.getPageCache().put(OrgRelationTreePlugin.TO_TYPE, totype);

    }

  /**
   * Refreshes the cached side types from the type record; when no record is found, the earlier
   * values stay in place.
   */
  private void queryRelationType(String typerelationId) {
        DynamicObject typeObj = queryRelationTypeObj(typerelationId);
        if (typeObj != null) {
            this.getPageCache().put(OrgRelationTreePlugin.FROM_TYPE, typeObj.getString(OrgRelationTreePlugin.FROM_TYPE));
            this.getPageCache().put(OrgRelationTreePlugin.TO_TYPE, typeObj.getString(OrgRelationTreePlugin.TO_TYPE));
        }
    }

    /**
     * Reads number, name, both side types and description of one type; the id must be numeric,
     * because Long.valueOf throws on anything else.
     */
    private DynamicObject queryRelationTypeObj(String typerelationId) {
        QFilter typeIdFilter = new QFilter("id", "=", Long.valueOf(typerelationId));
        final QFilter[] typeFilters = {typeIdFilter};
        String selectFields = "number,name,fromtype,totype,description";
        return QueryServiceHelper.queryOne(OrgRelationTreePlugin.ENTITY_TYPERELATION, selectFields,
              typeFilters);
    }

  /**
   * 创建组织行及详细关系
   *
   * @param relationMap
   */
  private void createOrgRelationEntry(Map<String, List<Map<String, String>>> relationMap) {
    // Fills the left grid with one row per key of the working copy but fills the right grid only
    // for the first key, which matches the first row that loadOrgRelation selects afterwards.
    // Other left rows get their right rows when they are clicked.
    int count = relationMap.size();
    if (count == 0) {
      return;
    }

    this.getModel().beginInit();
    // All organizations needed, every left key plus the right orgs of the first key, are loaded in
    // one cache call keyed by Long primary key, hence the Long.valueOf lookups below.
    Map<Object, DynamicObject> orgObjMap = this.getOrgDynamicObjectFromCache(relationMap);

    int[] entryIndexArr = this.getModel().batchCreateNewEntryRow(LEFT_ENTRY, count);
    DynamicObjectCollection leftEntity = this.getModel().getEntryEntity(LEFT_ENTRY);
    int entryIndex = 0;
    boolean isFirstOrgRelation = true;
    for (Map.Entry<String, List<Map<String, String>>> entry : relationMap.entrySet()) {
      // The guard keeps entryIndex inside the batch of count new rows.
      if (entryIndex >= count) {
        break;
      }

            if (StringUtils.isNotBlank(entry.getKey())) {
                leftEntity.get(entryIndexArr[entryIndex++]).set(LEFT_ORG,
                           orgObjMap.get(Long.valueOf(entry.getKey())));
      }

      if (isFirstOrgRelation) {
        // 仅初始化状态下加载第一行组织的对应关系
        isFirstOrgRelation = false;
        List<Map<String, String>> rightEntryMapList = entry.getValue();
        if (rightEntryMapList == null) {
          continue;
        }

        int rCount = rightEntryMapList.size();
        if (rCount == 0) {
          continue;
        }

        int[] rEntryIndexArr = this.getModel().batchCreateNewEntryRow(RIGHT_ENTRY, rCount);
        DynamicObjectCollection rightEntity = this.getModel().getEntryEntity(RIGHT_ENTRY);
        int rEntryIndex = 0;
        for (Map<String, String> rightEntryMap : rightEntryMapList) {
          if (rEntryIndex >= rCount) {
            break;
          }
          this.createRightEntryRow(rightEntity.get(rEntryIndexArr[rEntryIndex++]),
                  rightEntryMap, orgObjMap);
        }
      }
    }

    this.getModel().endInit();
    this.getView().updateView(LEFT_ENTRY);
    this.getView().updateView(OrgRelationTreePlugin.RIGHT_ENTRY);
  }

  /**
   * Collects ids as Long for the organization load: all left keys, plus the right orgs of the
   * first entry only, in line with createOrgRelationEntry. Blank keys and blank right ids are
   * skipped, and an empty list returns an empty map without a lookup.
   */
  private Map<Object, DynamicObject> getOrgDynamicObjectFromCache(
      Map<String, List<Map<String, String>>> relationMap) {
    List<Long> orgIds = new ArrayList<>();

    boolean isFirstOrgRelation = true;
    for (Map.Entry<String, List<Map<String, String>>> entry : relationMap.entrySet()) {
            if (StringUtils.isNotBlank(entry.getKey())) {
                orgIds.add(Long.valueOf(entry.getKey()));
      }

      if (isFirstOrgRelation) {
        // 仅加载第一行组织的对应关系
        isFirstOrgRelation = false;
        List<Map<String, String>> rightEntryMapList = entry.getValue();
        if (rightEntryMapList == null) {
          continue;
        }

                for (Map<String, String> rightEntryMap : rightEntryMapList) {
                    String rightOrgId = rightEntryMap.get(RIGHT_ORGID);
                    if (StringUtils.isNotBlank(rightOrgId)) {
                        orgIds.add(Long.valueOf(rightOrgId));
                    }
                }
            }
        }

    if (orgIds.isEmpty()) {
      return new HashMap<>(0);
    }

    return BusinessDataServiceHelper.loadFromCache(orgIds.toArray(new Object[] {}),
        "bos_org");
  }

  /**
   * 创建保存指定组织对应的归属关系
   *
   * @param rightEntryMap
   */
  private void createRightEntryRow(DynamicObject rightEntryObj,
                                   Map<String, String> rightEntryMap, Map<Object, DynamicObject> orgObjMap) {
    // Writes a right row directly on the entity during batch init. The relation column gets a new
    // relation object that carries only the cached id, which hyperLinkClick later reads to fetch
    // conditions. The default flags and the condition JSON are copied as strings.
    String rightOrgId = rightEntryMap.get(RIGHT_ORGID);
    if (StringUtils.isNotBlank(rightOrgId)) {
      rightEntryObj.set(RIGHT_ORG, orgObjMap.get(Long.valueOf(rightOrgId)));
    }

    DynamicObject orgRelationObj =
            BusinessDataServiceHelper.newDynamicObject(ENTITY_ORGRELATION);
    orgRelationObj.set("id", rightEntryMap.get(ORG_RELATION_ID));
    rightEntryObj.set(ORG_RELATION, orgRelationObj);

    rightEntryObj.set(CONDITION, rightEntryMap.get(CONDITION));
    rightEntryObj.set(OrgRelationTreePlugin.IS_CONDITION_FROM_DB,
            rightEntryMap.get(OrgRelationTreePlugin.IS_CONDITION_FROM_DB));
    rightEntryObj.set(OrgRelationTreePlugin.IS_DEFAULT_FROMORG,
            rightEntryMap.get(OrgRelationTreePlugin.IS_DEFAULT_FROMORG));
    rightEntryObj.set(OrgRelationTreePlugin.IS_DEFAULT_TOORG,
            rightEntryMap.get(OrgRelationTreePlugin.IS_DEFAULT_TOORG));
  }

  /**
   * Appends one right row through the model and sets each field from the ids and strings in the
   * map; it is used outside batch creation, where the org objects are not preloaded.
   */
  private void createRightEntryRow(Map<String, String> rightEntryMap) {
    int curIndex = this.getModel().createNewEntryRow(RIGHT_ENTRY);
    this.getModel().setValue(RIGHT_ORG, rightEntryMap.get(RIGHT_ORGID), curIndex);
    this.getModel().setValue(ORG_RELATION, rightEntryMap.get(ORG_RELATION_ID), curIndex);
    this.getModel().setValue(CONDITION, rightEntryMap.get(CONDITION), curIndex);
    this.getModel().setValue(OrgRelationTreePlugin.IS_CONDITION_FROM_DB,
        rightEntryMap.get(OrgRelationTreePlugin.IS_CONDITION_FROM_DB), curIndex);
    this.getModel().setValue(OrgRelationTreePlugin.IS_DEFAULT_FROMORG,
            rightEntryMap.get(OrgRelationTreePlugin.IS_DEFAULT_FROMORG), curIndex);
    this.getModel()
        .setValue(OrgRelationTreePlugin.IS_DEFAULT_TOORG, rightEntryMap.get(OrgRelationTreePlugin.IS_DEFAULT_TOORG),
                curIndex);
  }

  /**
   * Only Control sources carry a key. The delete image goes to clickDelImg; every other key goes
   * to clickModifyImg, which opens a form only for img_new and img_edit once no change is pending.
   */
  @Override
  public void click(EventObject evt) {
        Object source = evt.getSource();
        if (!(source instanceof Control)) {
        return;
    }
    String key = ((Control) source).getKey();
    if (IMG_DEL.equals(key)) {
      clickDelImg();
    } else {
      clickModifyImg(key);
    }
  }

  /**
   * Deletion needs a selected non-root type that is not preset and is not referenced by any org
   * view schema. Each failed check shows a tip; otherwise a confirm with callback id "delete"
   * leads to deleteRelationType.
   */
  private void clickDelImg() {
        TreeView tv = this.getControl(TREEVIEWAP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();
    if ("0".equals(focusNodeId) || StringUtils.isBlank(focusNodeId)) {

      this.getView().showTipNotification(OrgMessage.getMessage("M00038"));
      return;
    }

    if (this.isPresetRelationType(focusNodeId)) {
        this.getView().showTipNotification(OrgMessage.getMessage("M00039"));
        return;
    }
        String errorMsg = OrgViewSchemaRefrenceChecker
              .isRefrenced(Collections.singletonList(Long.valueOf(focusNodeId)), null,
                  OrgRelationTreePlugin.ENTITY_TYPERELATION);
    if (StringUtils.isNotBlank(errorMsg)) {
      this.getView().showTipNotification(errorMsg);
      return;
    }

        this.getView().showConfirm(OrgMessage.getMessage("M00040"), MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener("delete"));
  }

  /**
   * 打开添加业务协作类型的模态框
   *
   * @param key
   */
  private void clickModifyImg(String key) {
        // With unsaved changes, the type form waits for a confirm whose callback id is the clicked
        // key. Cancel, labelled "open new page" or "open edit page", discards the changes and
        // opens the form through confirmNo. Yes, labelled "save changes", saves and reloads the
        // current type in confirmCallBack.
        if (this.getPageCache().get(IS_CONDITION_CHANGED) != null) {
            String opName = IMG_NEW.equals(key) ? ResManager.loadKDString("新增页面", "OrgRelationTreePlugin_5",
                    "bos-org-formplugin", new Object[0]) : ResManager
              .loadKDString("修改页面", "OrgRelationTreePlugin_6", "bos-org-formplugin", new Object[0]);

            //当前数据有改变，后弹出保存对话框
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                  String.format(ResManager.loadKDString("打开%1$s", "OrgRelationTreePlugin_7",
                          "bos-org-formplugin", new Object[0]), opName));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("保存更改", "OrgRelationTreePlugin_4",
                    "bos-org-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;

          this.getView().showConfirm(BaseMessage.getMessage("M00023"), "", options,
                  ConfirmTypes.Save, confirmCallBacks,
                  btnNameMaps);
          return;
        }

        if (IMG_NEW.equals(key)) {
            this.showAddTypeRelationForm(null);
        } else if (IMG_EDIT.equals(key)) {

            TreeView tv = this.getControl(TREEVIEWAP);
            String focusNodeId = tv.getTreeState().getFocusNodeId();

            if ("0".equals(focusNodeId) || StringUtils.isBlank(focusNodeId)) {
                this.getView().showTipNotification(OrgMessage.getMessage("M00038"));
            } else {
                this.showAddTypeRelationForm(focusNodeId);
            }
        }
    }

    /**
     * True only when the type with this id has ispreset set; clickDelImg refuses to delete such
     * types.
     */
    private boolean isPresetRelationType(String focusNodeId) {
        final QFilter idFilter = new QFilter("id", "=", Long.valueOf(focusNodeId));
        final QFilter presetFilter = new QFilter("ispreset", "=", Boolean.TRUE);
        final QFilter[] filters = {idFilter, presetFilter};
        return QueryServiceHelper.exists(OrgRelationTreePlugin.ENTITY_TYPERELATION, filters);
    }

  /**
   * 打开业务协作表单
   *
   * @param pkValue
   */
  private void showAddTypeRelationForm(Object pkValue) {
    // Opens the type form modally: a null key opens a new record, and any other key opens that
    // record for editing. The two close callback ids tell closedCallBack whether to reset the page
    // or reload the edited type.
    BillShowParameter param = new BillShowParameter();
    param.getOpenStyle().setShowType(ShowType.Modal);
    param.setFormId(OrgRelationTreePlugin.ENTITY_TYPERELATION);
    param.setPkId(pkValue);

    if (pkValue == null) {
      param.setCloseCallBack(new CloseCallBack(this, "addRelationType"));
    } else {
      param.setStatus(OperationStatus.EDIT);
      param.setCloseCallBack(new CloseCallBack(this, "editRelationType"));
    }
    this.getView().showForm(param);
  }

  /**
   * 子页面关闭后的回调处理
   *
   * @param e
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {

        // Dispatches by the close callback id set where each child form was opened; the two grid
        // keys come from showOrgF7. An edited type is reloaded only when the form returned a
        // value, which is used as the type id.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if ("editRelationCondition".equals(actionId)) {
            this.editRelationConditionCallBack(returnData);
        } else if (OrgRelationTreePlugin.LEFT_ENTRY.equals(actionId)) {
            this.fillBackOrgF7SelectedData(actionId, returnData);
        } else if (OrgRelationTreePlugin.RIGHT_ENTRY.equals(actionId)) {
            this.fillBackOrgF7SelectedData(actionId, returnData);
        } else if ("addRelationType".equals(actionId)) {
            this.clickRootTreeNode();
        } else if ("editRelationType".equals(actionId)) {
            if (returnData == null) {
                return;
            }

            this.loadOrgRelation(returnData.toString());
        }
    }

    /**
     * 编辑条件时的窗体回写数据事件
     *
     * @param returnData 组织关系条件
     */
    private void editRelationConditionCallBack(Object returnData) {
        // Stores the conditions returned by the condition dialog, as JSON, on the focused right
        // row and in its map in the working copy. It marks the pair as edited ("0"), so save
        // writes these conditions. A null result changes nothing.
        if (returnData == null) {
            return;
        }

        String curRelationTypeId = this.getPageCache().get(CUR_RELATION_TYPEID);
        if (StringUtils.isBlank(curRelationTypeId)) {
            return;
        }

        Map<String, List<Map<String, String>>> relationMap =
                this.getCurrentRelationCache(curRelationTypeId);
        if (relationMap == null || relationMap.isEmpty()) {
            return;
        }

        EntryGrid leftEntry = this.getControl(LEFT_ENTRY);
        EntryGrid rightEntry = this.getControl(RIGHT_ENTRY);
        DynamicObject leftEntryObj =
                this.getModel().getEntryRowEntity(LEFT_ENTRY, leftEntry.getEntryState().getFocusRow());
        int rightEntryIndex = rightEntry.getEntryState().getFocusRow();

        this.getModel().setValue(IS_CONDITION_FROM_DB, "0", rightEntryIndex);
        DynamicObject rightEntryObj =
                this.getModel().getEntryRowEntity(RIGHT_ENTRY, rightEntryIndex);
        if (leftEntryObj == null || rightEntryObj == null) {
            return;
        }

        DynamicObject leftOrgObj = leftEntryObj.getDynamicObject(LEFT_ORG);
        DynamicObject rightOrgObj = rightEntryObj.getDynamicObject(RIGHT_ORG);
        if (leftOrgObj == null || rightOrgObj == null) {
            return;
        }
        String leftOrgId = leftOrgObj.getString("id");
        String rightOrgId = rightOrgObj.getString("id");
        List<Map<String, String>> rightOrgMapList = relationMap.get(leftOrgId);
        if (rightOrgMapList == null) {
            return;
        }

        String condition = SerializationUtils.toJsonString(returnData);
        this.getModel().setValue(CONDITION, condition, rightEntryIndex);
        // The map is matched by right org id, so only the first map for that org under the focused
        // left org is updated.
        for (Map<String, String> rightOrgMap : rightOrgMapList) {
            if (rightOrgId.equals(rightOrgMap.get(RIGHT_ORGID))) {
                rightOrgMap.put(IS_CONDITION_FROM_DB, "0");
                rightOrgMap.put(CONDITION, condition);
                break;
            }
        }

        this.getPageCache().put(curRelationTypeId, SerializationUtils.toJsonString(relationMap));
        this.getPageCache().put(IS_CONDITION_CHANGED, "");
    }

    /**
     * 点击树的根节点
     */
    private void clickRootTreeNode() {
        // Used after a type is added or deleted to bring the page back to its root state through
        // fresh model data.
        this.getModel().createNewData();
    }

  /**
   * 选择组织的回写处理
   *
   * @param actionId
   * @param returnData
   */
  private void fillBackOrgF7SelectedData(String actionId, Object returnData) {
        // Receives the organizations picked in the F7 list. Only a ListSelectedRowCollection is
        // read, and each primary key is kept as a string. Nothing happens without a current type
        // or with an empty pick. The change flag is set before the grid is touched, and the
        // updated working copy is written back at the end.
        if (returnData == null) {
            return;
        }

        String curRelationTypeId = this.getPageCache().get(CUR_RELATION_TYPEID);
        if (StringUtils.isBlank(curRelationTypeId)) {
            return;
        }

        List<String> selectedOrgList = new ArrayList<>();
        if (StringUtils.isNotBlank(returnData)
                && returnData instanceof ListSelectedRowCollection) {

            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            for (ListSelectedRow row : rows) {
                selectedOrgList.add(row.getPrimaryKeyValue().toString());
            }
        }

        if (selectedOrgList.isEmpty()) {
            return;
        }
        // 当前数据做过修改
        this.getPageCache().put(OrgRelationTreePlugin.IS_CONDITION_CHANGED, "");

        // 获取该节点当前的归属关系
        Map<String, List<Map<String, String>>> relationMap =
                this.getCurrentRelationCache(curRelationTypeId);

        if (OrgRelationTreePlugin.LEFT_ENTRY.equals(actionId)) {
            this.fillBackLeftEntryOrgF7SelectedData(selectedOrgList, relationMap);
        } else {
            this.fillBackRightEntryOrgF7SelectedData(selectedOrgList, relationMap);
        }

        this.getPageCache().put(curRelationTypeId, SerializationUtils.toJsonString(relationMap));
    }

    /**
     * 组织多选后，回填分录数据
     *
     * @param selectedOrgList 回填的数据
     * @param relationMap
     */
    private void fillBackLeftEntryOrgF7SelectedData(List<String> selectedOrgList,
                                                    Map<String, List<Map<String, String>>> relationMap) {
        // Each new left org starts with an empty right list, so save stays blocked by the
        // empty-relation check until right orgs are added. A put replaces any list already stored
        // under that id; the picker's not-in filter keeps current left orgs out of the pick.
        for (String newLeftOrgId : selectedOrgList) {
            List<Map<String, String>> emptyList = new ArrayList<>(0);
            relationMap.put(newLeftOrgId, emptyList);
            this.createLeftEntryRow(newLeftOrgId);
        }

        // 启用左侧分录行切换监听事件
        EntryGrid leftEntry = this.getControl(OrgRelationTreePlugin.LEFT_ENTRY);
        if (leftEntry != null) {

            // Clicking and selecting the last row, the one just added, shows its empty right grid
            // so right orgs can be added to it directly.
            int lastRowIndex = this.getModel().getEntryRowCount(OrgRelationTreePlugin.LEFT_ENTRY) - 1;
            leftEntry.addRowClickListener(this);
            leftEntry.entryRowClick(lastRowIndex);
            leftEntry.selectRows(lastRowIndex);

        }
    }

    /**
     * Appends a left row and sets its organization by id through the model.
     */
    private void createLeftEntryRow(String orgId) {
        int curIndex = this.getModel().createNewEntryRow(OrgRelationTreePlugin.LEFT_ENTRY);
        this.getModel().setValue(LEFT_ORG, orgId, curIndex);
    }

    /**
     * 组织多选后，回填分录数据
     *
     * @param selectedOrgList
     * @param relationMap
     */
    private void fillBackRightEntryOrgF7SelectedData(List<String> selectedOrgList,
                                                     Map<String, List<Map<String, String>>> relationMap) {
        // New right orgs go under the org of the focused left row, each with a blank relation id
        // so that save inserts it. A missing list is created and stored in the map; otherwise the
        // picks are appended. Without an org in the focused row nothing is added.
        EntryGrid leftEntry = this.getControl(OrgRelationTreePlugin.LEFT_ENTRY);
        int focusRow = leftEntry.getEntryState().getFocusRow();
        DynamicObject leftOrgObj =
                (DynamicObject) this.getModel().getValue(OrgRelationTreePlugin.LEFT_ORG, focusRow);
        if (leftOrgObj == null) {
            return;
        }

        String leftOrgId = leftOrgObj.getString("id");
        List<Map<String, String>> rightEntryMapList = relationMap.get(leftOrgId);

        if (rightEntryMapList == null) {
            rightEntryMapList = new ArrayList<Map<String, String>>(selectedOrgList.size());
            for (String newRightOrgId : selectedOrgList) {
                Map<String, String> rightEntryMap = this.getNewRightEntryMap("", newRightOrgId);
                rightEntryMapList.add(rightEntryMap);

                this.createRightEntryRow(rightEntryMap);
            }

            relationMap.put(leftOrgId, rightEntryMapList);
        } else {
            for (String newRightOrgId : selectedOrgList) {
                Map<String, String> rightEntryMap = this.getNewRightEntryMap("", newRightOrgId);
                rightEntryMapList.add(rightEntryMap);

                this.createRightEntryRow(rightEntryMap);
            }
        }
    }

    /**
     * A blank relation id marks the pair as unsaved, which genRelationIds and doSave rely on; the
     * condition starts as "" and no default flag is set.
     */
    private Map<String, String> getNewRightEntryMap(String relationId, String rightOrgId) {
        Map<String, String> rightEntryMap = new HashMap<String, String>();
    rightEntryMap.put(ORG_RELATION_ID, relationId);
        rightEntryMap.put(RIGHT_ORGID, rightOrgId);
    rightEntryMap.put(CONDITION, "");

        return rightEntryMap;
    }

  /**
   * 获取组织关系缓存数据
   *
   * @param curRelationTypeId
   * @return key为左侧组织id,value为右侧组织集合
   */
  private Map<String, List<Map<String, String>>> getCurrentRelationCache(
      String curRelationTypeId) {
        // Always returns a map, and a blank type id or cache entry gives a new empty map. The
        // result is parsed from JSON as a new object, so changes reach the page cache only when
        // the caller writes it back with toJsonString.
        Map<String, List<Map<String, String>>> relationMap = new HashMap<>();
        if (StringUtils.isNotBlank(curRelationTypeId)) {
            String orgRelationCache = this.getPageCache().get(curRelationTypeId);
            if (StringUtils.isNotBlank(orgRelationCache)) {
                relationMap = (Map<String, List<Map<String, String>>>) SerializationUtils
                        .fromJsonString(orgRelationCache, Map.class);
      }
    }

    return relationMap;
  }

  /**
   * tab切换
   *
   * @param tab
   */
  @Override
  public void tabSelected(TabSelectEvent tab) {
        // A null stored tab means the page has not set its first tab yet, so nothing happens;
        // reselecting the same tab is ignored too. Otherwise the titles and the stored tab change
        // and, when a type is loaded, the working copy is inverted and reloaded.
        String curTabId = tab.getTabKey();
        String tabOld = this.getPageCache().get(SELECTTAB);
        if (tabOld == null || curTabId.equals(tabOld)) {
            return;
        }
        // 首页缺省选中的是第一页签，后续再切换需要更改右侧标题
    this.switchRelationEntryTitle(curTabId);

        String curRelationTypeId = this.getPageCache().get(OrgRelationTreePlugin.CUR_RELATION_TYPEID);
    if (StringUtils.isBlank(curRelationTypeId)) {
      return;
    }
    // 因tab切换需要翻转左右侧组织的数据
    this.switchRelationEntryCache(curRelationTypeId);

    this.loadOrgRelation(curRelationTypeId);
  }

  /**
   * tab切换后往来调换关系数据
   *
   * @param curRelationTypeId
   */
  private void switchRelationEntryCache(String curRelationTypeId) {
        // Inverts the working copy so that the old right orgs become the keys. Example: {10:
        // [right 20, right 21], 11: [right 20]} becomes {20: [right 10, right 11], 21: [right
        // 10]}. Condition, condition source and both default flags travel with each pair. A left
        // org with an empty list has no pair and so does not appear in the inverted copy.
        String orgRelationCache = this.getPageCache().get(curRelationTypeId);
        if (StringUtils.isBlank(orgRelationCache)) {
            return;
        }

        Map<String, List<Map<String, String>>> relationMap =
                (Map<String, List<Map<String, String>>>) SerializationUtils
                        .fromJsonString(orgRelationCache, Map.class);
        if (relationMap == null || relationMap.isEmpty()) {
            return;
        }

        Map<String, List<Map<String, String>>> exchangedRelationMap = new HashMap<>();

        List<String> relationOrgKeys = new ArrayList<>();
    for (Map.Entry<String, List<Map<String, String>>> entry : relationMap.entrySet()) {
            List<Map<String, String>> rightEntryMapList = entry.getValue();
            String oldLeftOrgId = entry.getKey();
      for (Map<String, String> rightEntryMap : rightEntryMapList) {
                String oldRightOrgId = rightEntryMap.get(RIGHT_ORGID);
        // Left and right ids are joined with a separator, so each pair has its own key.
        String relationOrgKey = oldLeftOrgId + "," + oldRightOrgId;
        if (relationOrgKeys.contains(relationOrgKey)) {
          continue;
        }
        relationOrgKeys.add(relationOrgKey);

                String orgRelationId = rightEntryMap.get(ORG_RELATION_ID);
                String condition = rightEntryMap.get(CONDITION);
                String isconditionfromdb = rightEntryMap.get(OrgRelationTreePlugin.IS_CONDITION_FROM_DB);

                List<Map<String, String>> newRightEntryMapList =
                        exchangedRelationMap.get(oldRightOrgId);
        if (newRightEntryMapList == null) {
          newRightEntryMapList = new ArrayList<>();
                    exchangedRelationMap.put(oldRightOrgId, newRightEntryMapList);
        }

        Map<String, String> newRightEntryMap = new HashMap<>();
        // Saved relations keep their id after the flip, so save updates them instead of inserting.
        newRightEntryMap.put(ORG_RELATION_ID, orgRelationId);
        newRightEntryMap.put(RIGHT_ORGID, oldLeftOrgId);
        newRightEntryMap.put(CONDITION, condition);
        newRightEntryMap.put(OrgRelationTreePlugin.IS_CONDITION_FROM_DB, isconditionfromdb);
        newRightEntryMap.put(OrgRelationTreePlugin.IS_DEFAULT_FROMORG,
                rightEntryMap.get(OrgRelationTreePlugin.IS_DEFAULT_FROMORG));
        newRightEntryMap.put(OrgRelationTreePlugin.IS_DEFAULT_TOORG,
                rightEntryMap.get(OrgRelationTreePlugin.IS_DEFAULT_TOORG));
        newRightEntryMapList.add(newRightEntryMap);
            }
        }

        this.getPageCache()
                .put(curRelationTypeId, SerializationUtils.toJsonString(exchangedRelationMap));
    }

  /**
   * 载入数据库中的条件，并做封装
   *
   * @param relationId
   */
  private List<Map<String, String>> loadConditionFromDB(long relationId) {
    // Reads the stored conditions of a saved relation and shapes them like the cached JSON, as a
    // list of single-entry maps from business object to condition. No rows gives null, which opens
    // the dialog without edit status.
    QFilter relationFilter = new QFilter(ORG_RELATION, "=", relationId);
    final QFilter[] qfilters = {relationFilter};
    DynamicObjectCollection conditionCol = QueryServiceHelper
        .query(OrgRelationTreePlugin.ENTITY_ORGRELATION_COND, "orgrelation,condition,bizobject",
            qfilters);
    if (Utils.isListEmpty(conditionCol)) {
      return null;
    }

        List<Map<String, String>> conditionMapList = new ArrayList<>(conditionCol.size());
    for (DynamicObject conditionObj : conditionCol) {
            Map<String, String> conditionMap = new HashMap<>();
      conditionMap.put(conditionObj.getString(BIZ_OBJECT),
              conditionObj.getString(OrgRelationTreePlugin.CONDITION));

      conditionMapList.add(conditionMap);
    }

    return conditionMapList;
  }

  /**
   * 获取缓存中的条件数据
   *
   * @param rightEntry
   * @return
   */
  private List<Map<String, String>> loadConditionFromCache(DynamicObject rightEntry) {
    // Parses the condition JSON kept on a right row that is new or was edited here; a blank value
    // gives null.
    String condition = rightEntry.getString(OrgRelationTreePlugin.CONDITION);
    if (StringUtils.isBlank(condition)) {
      return null;
    }

    return (List<Map<String, String>>) SerializationUtils.fromJsonString(condition, List.class);
  }

  /**
   * 加载业务关联条件明细
   *
   * @param conditionMapList
   */
  private void showRelationCond(List<Map<String, String>> conditionMapList) {
    // Opens the condition dialog modally with the list as its condition parameter; edit status is
    // set only when conditions exist. The dialog's result returns to closedCallBack under
    // editRelationCondition.
    FormShowParameter formParam = new FormShowParameter();
    // 设置回调函数携带参数
        formParam.setCloseCallBack(new CloseCallBack(this, "editRelationCondition"));
    formParam.getOpenStyle().setShowType(ShowType.Modal);
    formParam.setFormId("bos_relationcond_new");
    formParam.setCustomParam(OrgRelationTreePlugin.CONDITION, conditionMapList);
    if (conditionMapList != null) {
      formParam.setStatus(OperationStatus.EDIT);
    }

    this.getView().showForm(formParam);
  }

  /**
   * Pending changes cancel the close and prompt the user. Yes, "exit directly", clears the flag
   * and closes through confirmCallBack. Cancel, "back to save", leaves the page open with its
   * changes.
   */
  @Override
  public void beforeClosed(BeforeClosedEvent e) {

        boolean isChanged = this.getPageCache().get(IS_CONDITION_CHANGED) != null;
    if (isChanged) {
      // 取消关闭
      e.setCancel(true);
      // 当前数据有改变，后弹出保存对话框
      ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
      btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
          ResManager.loadKDString("返回保存", "OrgRelationTreePlugin_8",
              "bos-org-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "OrgRelationTreePlugin_9",
                "bos-org-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;

        this.getView().showConfirm(BaseMessage.getMessage("M00024"),
                "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }
  }

  /**
   * Opens the conditions of a right row when its link is clicked. Rows still marked as loaded from
   * the database read their conditions by relation id; other rows parse the JSON kept on the row.
   */
  @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldKey = evt.getFieldName();
        int row = evt.getRowIndex();
        if ("conditionlink".equals(fieldKey)) {
            DynamicObject rightEntry = this.getModel().getEntryRowEntity(RIGHT_ENTRY, row);
            if (rightEntry == null) {
                return;
            }

            List<Map<String, String>> conditionMapList = null;
            if (rightEntry.getBoolean(OrgRelationTreePlugin.IS_CONDITION_FROM_DB)) {
                // 如果条件是从数据库中拉出来的，则条件需要强制从数据库中取
                DynamicObject orgrelationObj = rightEntry.getDynamicObject(ORG_RELATION);
                if (orgrelationObj != null) {
                    conditionMapList = this.loadConditionFromDB(orgrelationObj.getLong("id"));
                }
            } else {
                conditionMapList = this.loadConditionFromCache(rightEntry);
            }
            this.showRelationCond(conditionMapList);

        }
    }

  /**
   * Only the two default flags are handled. The change is mirrored into the right-row maps of the
   * focused left org, and the working copy is written back with the change flag set. When the
   * right grid has no rows, nothing is touched.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        if (!OrgRelationTreePlugin.IS_DEFAULT_FROMORG.equals(proName) && !OrgRelationTreePlugin.IS_DEFAULT_TOORG.equals(proName)) {
            return;
        }

        DynamicObjectCollection rightEntryCol =
                this.getModel().getEntryEntity(OrgRelationTreePlugin.RIGHT_ENTRY);
        if (Utils.isListEmpty(rightEntryCol)) {
            return;
        }

        String curRelationTypeId = this.getPageCache().get(OrgRelationTreePlugin.CUR_RELATION_TYPEID);
        Map<String, List<Map<String, String>>> relationCacheMap =
                this.getCurrentRelationCache(curRelationTypeId);

        String leftOrgId = this.getCellClickLeftOrg();
        List<Map<String, String>> rightEntryCacheList = relationCacheMap.get(leftOrgId);

        this.loadRightDataAfterCellClick(rightEntryCol, e, rightEntryCacheList);

        this.getPageCache()
                .put(curRelationTypeId, SerializationUtils.toJsonString(relationCacheMap));
        this.getPageCache().put(OrgRelationTreePlugin.IS_CONDITION_CHANGED, "");
    }

  /**
   * Returns the focused left row's organization id, or "" when there is no focus or no
   * organization; "" finds no list in the working copy, so nothing gets updated.
   */
  private String getCellClickLeftOrg() {
    EntryGrid leftEntry = this.getControl(OrgRelationTreePlugin.LEFT_ENTRY);
    String leftOrgId = "";
    int leftEntryIndex = leftEntry.getEntryState().getFocusRow();
    if (leftEntryIndex >= 0) {
      DynamicObject leftEntryObj =
              this.getModel().getEntryRowEntity(OrgRelationTreePlugin.LEFT_ENTRY, leftEntryIndex);
      if (leftEntryObj != null) {
        DynamicObject leftOrgObj = leftEntryObj.getDynamicObject(OrgRelationTreePlugin.LEFT_ORG);
        if (leftOrgObj != null) {
          leftOrgId = leftOrgObj.getString("id");
        }
      }
    }

    return leftOrgId;
  }

  /*
   * 单元格点击后更新缓存数据
   */
  private void loadRightDataAfterCellClick(DynamicObjectCollection rightEntryCol,
      PropertyChangedArgs args, List<Map<String, String>> rightEntryCacheList) {
    // Only the first change in the set is used; a negative row index or no cached list for the
    // left org means there is nothing to update.
    ChangeData[] changeSet = args.getChangeSet();
    ChangeData changeData = changeSet[0];
    int currentRow = changeData.getRowIndex();
    if (CollectionUtils.isEmpty(rightEntryCacheList) || currentRow < 0) {
      return;
    }

    String fieldKey = args.getProperty().getName();
    int rightEntryCount = rightEntryCol.size();
    // 当前分录的右侧组织ID
    String rightOrgId = "";
    DynamicObject rightOrgObj =
            (DynamicObject) this.getModel().getValue(OrgRelationTreePlugin.RIGHT_ORG, currentRow);
    if (rightOrgObj != null) {
      rightOrgId = rightOrgObj.getString("id");
    }

    // 获取当前行的isdefault的值
    Boolean newIsDefault = (Boolean) changeData.getNewValue();
    if (newIsDefault == null) {
      newIsDefault = false;
    }

    // 更新缓存值
    for (Map<String, String> rightMap : rightEntryCacheList) {
      Boolean isDefault = false;
      if (rightOrgId.equals(rightMap.get(RIGHT_ORGID))) {
        isDefault = newIsDefault;
      }
      rightMap.put(fieldKey, Boolean.toString(isDefault));
    }

    if (newIsDefault) {
      for (int i = 0; i < rightEntryCount; i++) {
        if (currentRow != i) {
          boolean isdefault = (boolean) this.getModel().getValue(fieldKey);
          if (isdefault) {
            this.getModel().setValue(fieldKey, false, i);
          }
        }
      }
    }

  }

}
