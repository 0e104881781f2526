/*
 * Checks the organization tree changes of one save operation, view by view, and reports each
 * problem through the context's validator handler. validate() walks each view's sorted org map
 * twice. The first pass collects root orgs for the root checks. The second pass descends into
 * every node and its children to check parent, level, freeze, control-unit, enable and status
 * rules, and it gathers orgs for a batch full-name duplicate check. After that, a fixed sequence
 * runs the batch checks, re-checks recorded root replacements against the context's error-id set,
 * and resets sort numbers. All methods share state through the OrgOpContext: the change data
 * provider, the data entities keyed by org id, and the error-id set.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.OrgOperationUtils;
import kd.bos.org.opplugin.common.OrgFieldLengthValidator;
import kd.bos.org.opplugin.common.OrgFullNameValidator;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgStructureValidator {

  private static final Log logger = LogFactory.getLog(OrgStructureValidator.class);
  private final OrgOpContext orgOpContext;
  /**
   * Operation entities keyed by org id; every message is attached to the entity fetched from here
   * by id.
   */
  private final Map<Long, ExtendedDataEntity> dataEntityMap;
  /**
   * When true, orgs already in the error set are skipped, the level, enable and status checks are
   * off, and saved orgs join the full-name batch only if they changed. When false, every one of
   * those checks runs.
   */
  private final boolean validateAndSave;
  private final IOrgOpValidatorHandler validatorHandler;
  private final OrgChangeDataProvider changeDataProvider;
  private final OrgFullNameValidator orgFullNameValidator;
  private final OrgFieldLengthValidator orgFieldLengthValidator;

  public OrgStructureValidator(OrgOpContext orgOpContext, boolean validateAndSave) {
    this.orgOpContext = orgOpContext;
    this.validateAndSave = validateAndSave;
    this.validatorHandler = this.orgOpContext.getValidatorHandler();
    this.changeDataProvider = this.orgOpContext.getChangeDataProvider();
    this.dataEntityMap = this.orgOpContext.getDataEntityMap();
    orgFullNameValidator = new OrgFullNameValidator(orgOpContext, true);
    orgFieldLengthValidator = new OrgFieldLengthValidator(this.orgOpContext);
  }

  /**
   * The steps run in order. Root validation records root replacements before the per-node pass,
   * and validateRootChange runs near the end so that it sees every refusal made before it.
   */
  public void validate() {
    Map<Long, Map<Object, Map<String, Object>>> viewSortedOrgMap = orgOpContext.getViewSortedOrgMap();
    Map<Long, Map<Object, Map<String, Object>>> viewRootOrgMap = new HashMap<>(64);
    for (Entry<Long, Map<Object, Map<String, Object>>> viewEntry : viewSortedOrgMap.entrySet()) {
      Long viewId = viewEntry.getKey();
      Map<Object, Map<String, Object>> sortedOrgMap = viewEntry.getValue();
      for (Entry<Object, Map<String, Object>> orgEntry : sortedOrgMap.entrySet()) {
        Map<String, Object> orgMap = orgEntry.getValue();
        // The unboxing cast requires parentId to be present as a Long in every org map.
        long parentId = (long) orgMap.get("parentId");
        // A parentId of 0 marks a root of this view, which is kept for validateRootOrg. Every
        // other org is checked in case it is the default root org that has been given a parent.
        if (parentId == 0) {
          viewRootOrgMap.computeIfAbsent(viewId, v -> new HashMap<>(64)).put(orgEntry.getKey(),
              orgMap);
        } else {
          long id = (long) orgMap.get("id");
          validateDefaultRootOrg(dataEntityMap.get(id), viewId, id);
        }
      }
    }
    validateRootOrg(viewRootOrgMap);
    // 组织全称重名校验
    Map<Long, Map<Long, List<ExtendedDataEntity>>> checkFullNameViewParentOrgMap = new TreeMap<>();
    for (Entry<Long, Map<Object, Map<String, Object>>> viewEntry : viewSortedOrgMap.entrySet()) {
      Long viewId = viewEntry.getKey();
      Map<Object, Map<String, Object>> sortedOrgMap = viewEntry.getValue();
      // The map is created fresh for each view, so names under the same parent are compared only
      // within one view.
      Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap = new HashMap<>(
          sortedOrgMap.size());
      for (Entry<Object, Map<String, Object>> orgEntry : sortedOrgMap.entrySet()) {
        Map<String, Object> orgMap = orgEntry.getValue();
        validateStructure(viewId, orgMap, parentLangNameOrgMap, checkFullNameViewParentOrgMap);
      }
    }
    orgFullNameValidator.validate(checkFullNameViewParentOrgMap);
    orgFullNameValidator.validateAfterDelete();
    validateBizFreeze();
    orgFieldLengthValidator.validateSubStructureField();
    // Placed after all other checks so the error set already holds any refusal of a replaced root.
    validateRootChange();
    // Runs last, after every check, and touches only orgs that were loaded from the database.
    setSortCode();
  }

  /**
   * For each saved org, every structure row gets its sort number recomputed from the org, the row
   * and the row's view. New orgs are left as they are.
   */
  private void setSortCode() {
    for (ExtendedDataEntity dataEntity : dataEntityMap.values()) {
      DynamicObject orgObj = dataEntity.getDataEntity();
      if (!orgObj.getDataEntityState().getFromDatabase()) {
        continue;
      }
      DynamicObjectCollection structureObjs = orgObj
          .getDynamicObjectCollection("structure");
      for (DynamicObject structureObj : structureObjs) {
        DynamicObject viewObj = structureObj.getDynamicObject("view");
        OrgOperationUtils.setSortNumber(orgObj, structureObj, viewObj);
      }
    }
  }

  /**
   * Runs every node check for one org map and then recurses into its children. Top-level calls
   * pass the view's full-name collector, while child calls pass null, so only top-level entries
   * join the batch full-name check. Every level checks sibling names through parentLangNameOrgMap.
   */
  private void validateStructure(long viewId, Map<String, Object> orgMap,
      Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap,
      Map<Long, Map<Long, List<ExtendedDataEntity>>> checkFullNameViewParentOrgMap) {
    Object id = orgMap.get("id");
    // In save mode, an org already refused is skipped together with its whole subtree, because the
    // recursion into children happens at the end.
    if (validateAndSave && orgOpContext.getErrorIds().contains(id)) {
      return;
    }
    ExtendedDataEntity dataEntity = dataEntityMap.get(id);
    long parentId = (long) orgMap.get("parentId");
    // This is the parent's structure row taken from the map; it is null when the parent has no
    // entry there.
    DynamicObject parentStructObj = (DynamicObject) orgMap.get("structure.viewparent");
    // 单独处理组织全称
    filterNeedToCheckFullNameOrg(dataEntity, checkFullNameViewParentOrgMap, viewId, parentStructObj,
        orgMap);
    // 父子结构属性
    validateParent(dataEntity, viewId, orgMap, parentStructObj);
    orgFullNameValidator.validate(dataEntity, viewId, parentLangNameOrgMap, parentId);
    validateFreeze(dataEntity, viewId);
    validateCtrlUnit(dataEntity, viewId, orgMap);
    validateEnable(dataEntity, orgMap);
    validateStatus(dataEntity, orgMap);
    validateSubOrg(viewId, orgMap);
  }

  /**
   * Adds the org to checkFullNameViewParentOrgMap under view id and then parent id. It returns
   * early when the collector is null (child calls), when the parent structure is missing, or when
   * the parent structure is not yet saved.
   */
  private void filterNeedToCheckFullNameOrg(ExtendedDataEntity dataEntity,
      Map<Long, Map<Long, List<ExtendedDataEntity>>> checkFullNameViewParentOrgMap, long viewId,
      DynamicObject parentStructObj, Map<String, Object> orgMap) {
    if ((checkFullNameViewParentOrgMap == null) || (parentStructObj == null)
        || !parentStructObj.getDataEntityState().getFromDatabase()) {
      return;
    }
    boolean checkNameDuplicate;
    // 名称、上级有变化或新增到视图时才需校验重名
    if (validateAndSave) {
      DynamicObject orgObj = dataEntity.getDataEntity();
      long id = orgObj.getLong("id");
      if (orgObj.getDataEntityState().getFromDatabase()) {
        OrgChangeData changeData = changeDataProvider.getOrgProperty(id, "name");
        if (changeData == null) {
          changeData = changeDataProvider.getStructureProperty(id, viewId,
              "viewparent");
        }
        checkNameDuplicate = (changeData != null);
        if (!checkNameDuplicate) {
          Map<Long, Map<String, OrgChangeData>> viewChangeData = changeDataProvider
              .getViewChangeData(id, "add");
          // An "add" record for this view counts as a change even when the name and parent stay
          // the same.
          checkNameDuplicate = viewChangeData.containsKey(viewId);
        }
      } else {
        checkNameDuplicate = true;
      }
    } else {
      checkNameDuplicate = true;
    }
    if (checkNameDuplicate) {
      Map<Long, List<ExtendedDataEntity>> parentOrgMap = checkFullNameViewParentOrgMap
          .computeIfAbsent(viewId, k -> new HashMap<>(64));
      long parentId = (long) orgMap.get("parentId");
      List<ExtendedDataEntity> orgObjList = parentOrgMap.computeIfAbsent(parentId,
          k -> new ArrayList<>(64));
      orgObjList.add(dataEntity);
    }
  }

  /**
   * Each call gives its children a new sibling-name map sized to the number of children, so
   * duplicate names are compared only among orgs that share this parent.
   */
  private void validateSubOrg(long viewId, Map<String, Object> orgMap) {
    @SuppressWarnings("unchecked")
    Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) orgMap
        .get("children");
    if (CollectionUtils.isEmpty(childrenMap)) {
      return;
    }
    Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap = new HashMap<>(
        childrenMap.size());
    for (Entry<Object, Map<String, Object>> subOrgEntry : childrenMap.entrySet()) {
      Map<String, Object> subOrgMap = subOrgEntry.getValue();
      validateStructure(viewId, subOrgMap, parentLangNameOrgMap, null);
    }
  }

  /**
   * Called only for orgs that have a nonzero parent. If the org is the data provider's root org
   * and the operation is not the reset-root change type, it is refused with M00098 in view 1 or
   * M00097 in view 15. Other views raise nothing.
   */
  private void validateDefaultRootOrg(ExtendedDataEntity dataEntity, long viewId, long orgId) {
    if (orgOpContext.getDataProvider().getRootOrgId() != orgId) {
      return;
    }
    if (OrgChangeType.RESETROOT.getChangeType().equals(orgOpContext.getOperationKey())) {
      return;
    }
    if (1L == viewId) {
      this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00098"));
    } else if (15L == viewId) {
      this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00097"));
    }
  }

  /**
   * Deleted roots are checked first, even when no view has a new root. Then every existing
   * structure row with parent 0 and level 1 in the views that have new roots is read, and each
   * such row is handled as the current root of its view.
   */
  private void validateRootOrg(Map<Long, Map<Object, Map<String, Object>>> viewRootOrgMap) {
    logger.info("【组织保存操作】执行根组织校验：" + viewRootOrgMap);
    Map<Long, Long> deletedRootOrgMap = validateDeleteRootOrg(viewRootOrgMap);
    if (viewRootOrgMap.isEmpty()) {
      return;
    }
    QFilter viewFilter = new QFilter("view", "in", viewRootOrgMap.keySet());
    QFilter parentFilter = new QFilter("parent", "=", 0L);
    QFilter levelFilter = new QFilter("level", "=", 1);
    QFilter[] filters = new QFilter[] { viewFilter, parentFilter, levelFilter };
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(
        "OrgStructureValidator.validateRootOrg.query", "bos_org_structure",
        "org,org.name name,view,view.name", filters, "view");) {
      for (Row row : dataSet) {
        validateRootOrg(viewRootOrgMap, deletedRootOrgMap, row);
      }
    }
  }

  /**
   * For each view whose deletions mark a root, the check is skipped if a new root arrives in the
   * same operation. Otherwise the deleted root is refused with M00226 while orgs outside this
   * operation's deletions remain in the view. For example, if root A and orgs B and C are deleted
   * from view 5 and org D still has a row there, A is refused.
   */
  private Map<Long, Long> validateDeleteRootOrg(
      Map<Long, Map<Object, Map<String, Object>>> viewRootOrgMap) {
    Map<Long, List<Long>> allDeletedViewOrgMap = new HashMap<>(64);
    Map<Long, Long> deletedRootOrgMap = new HashMap<>(64);
    filterDeletedOrgFromView(allDeletedViewOrgMap, deletedRootOrgMap);
    for (Entry<Long, Long> viewEntry : deletedRootOrgMap.entrySet()) {
      Long viewId = viewEntry.getKey();
      if (viewRootOrgMap.containsKey(viewId)) {
        continue;
      }
      QFilter viewFilter = new QFilter("view", "=", viewId);
      List<Long> orgIds = allDeletedViewOrgMap.get(viewId);
      if (!CollectionUtils.isEmpty(orgIds)) {
        // Orgs deleted from this view by the same operation are excluded, so deleting an entire
        // view's tree at once raises no error.
        QFilter orgFilter = new QFilter("org", "not in", orgIds);
        viewFilter = viewFilter.and(orgFilter);
      }
      QFilter[] filters = new QFilter[] { viewFilter };
      if (QueryServiceHelper.exists("bos_org_structure", filters)) {
        DynamicObject viewObj = orgOpContext.getDataProvider()
            .getViewDynamicObjectMap().get(viewId);
        // The view name falls back to the view id as text when the view is not in the provider's
        // map.
        String viewName = (viewObj == null) ? Long.toString(viewId) : viewObj.getString("name");
        validatorHandler.handle(dataEntityMap.get(viewEntry.getValue()),
            OrgMessage.getMessage("M00226", new Object[] { viewName }));
      }
    }
    return deletedRootOrgMap;
  }

  /**
   * Walks the change data, which runs org id, then "structure", then "delete", then view id, then
   * property name, then change. Every org deleted from a view is listed for that view.
   */
  private void filterDeletedOrgFromView(Map<Long, List<Long>> allDeletedViewOrgMap,
      Map<Long, Long> deletedRootOrgMap) {
    Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = changeDataProvider
        .getData();
    for (Entry<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> orgEntry : data
        .entrySet()) {
      Map<String, Map<Long, Map<String, OrgChangeData>>> structureMap = orgEntry.getValue()
          .get("structure");
      if (structureMap == null) {
        continue;
      }
      Map<Long, Map<String, OrgChangeData>> deleteMap = structureMap.get("delete");
      if (deleteMap == null) {
        continue;
      }
      for (Entry<Long, Map<String, OrgChangeData>> viewEntry : deleteMap.entrySet()) {
        allDeletedViewOrgMap.computeIfAbsent(viewEntry.getKey(), v -> new ArrayList<>(data.size()))
            .add(orgEntry.getKey());
        OrgChangeData orgChangeData = viewEntry.getValue().get("viewparent");
        if (orgChangeData != null
            && Objects.equals(Long.valueOf(0L), orgChangeData.getNewValue())) {
          // Only a deletion whose viewparent new value is 0 marks the org as that view's deleted
          // root. If two orgs qualify in one view, the later one processed overwrites the earlier.
          deletedRootOrgMap.put(viewEntry.getKey(), orgEntry.getKey());
        }
      }
    }
  }

  /**
   * Compares each new root of the row's view with the existing root from the row, and skips a new
   * root with the same id. If the existing root is deleted or moved under a parent, the pair (old,
   * new) is recorded. Otherwise the new root is refused with M00132, because the view would have
   * two roots.
   */
  private void validateRootOrg(Map<Long, Map<Object, Map<String, Object>>> viewRootOrgMap,
      Map<Long, Long> deletedRootOrgMap, Row row) {
    Long viewId = row.getLong("view");
    Long oldRootOrgId = row.getLong("org");
    boolean isRootOrgChanged = isRootOrgChanged(deletedRootOrgMap, oldRootOrgId, viewId);
    // This map is never null here, because the query only returned views that are keys of
    // viewRootOrgMap.
    Map<Object, Map<String, Object>> rootOrgMap = viewRootOrgMap.get(viewId);
    for (Entry<Object, Map<String, Object>> orgEntry : rootOrgMap.entrySet()) {
      Map<String, Object> orgMap = orgEntry.getValue();
      long newRootOrgId = (long) orgMap.get("id");
      if (newRootOrgId == oldRootOrgId) {
        continue;
      }
      // A replaced root is recorded as a root change; validateRootChange refuses the new root
      // when the replaced root is refused, so the view never ends up with a second root.
      if (isRootOrgChanged) {
        orgOpContext.getChangeDataProvider().getRootChangeDataMap()
            .computeIfAbsent(viewId, v -> new ArrayList<>(2))
            .add(new OrgChangeData(oldRootOrgId, Long.valueOf(newRootOrgId)));
      } else {
        ExtendedDataEntity dataEntity = dataEntityMap.get(newRootOrgId);
        this.validatorHandler.handle(dataEntity,
            OrgMessage.getMessage("M00132", new Object[] { row.getString("view.name") }));
      }
    }
  }

  /**
   * For each recorded (old, new) root pair whose old root is in the error set, the new root is
   * refused with M00132 naming the view.
   */
  private void validateRootChange() {
    // A refused root stays root, so the new root that was to replace it would be a second root.
    for (Entry<Long, List<OrgChangeData>> viewEntry : changeDataProvider.getRootChangeDataMap()
        .entrySet()) {
      String viewName = orgOpContext.getDataProvider().getViewDynamicObjectMap()
          .get(viewEntry.getKey()).getString("name");
      for (OrgChangeData rootChangeData : viewEntry.getValue()) {
        if (orgOpContext.getErrorIds().contains(rootChangeData.getOldValue())) {
          this.validatorHandler.handle(dataEntityMap.get(rootChangeData.getNewValue()),
              OrgMessage.getMessage("M00132", new Object[] { viewName }));
        }
      }
    }
  }

  /**
   * The old root counts as changed when it is this view's deleted root, or when its viewparent is
   * changed to an id greater than 0. For example, root 100 with a new viewparent of 200 returns
   * true, and with no viewparent change it returns false.
   */
  private boolean isRootOrgChanged(Map<Long, Long> deletedRootOrgMap, long rootOrgId, long viewId) {
    if (Objects.equals(rootOrgId, deletedRootOrgMap.get(viewId))) {
      return true;
    }
    // 原根组织是否被设置了上级
    OrgChangeData parentData = this.changeDataProvider.getStructureProperty(rootOrgId, viewId,
        "viewparent");
    if (parentData == null) {
      return false;
    }
    return (long) parentData.getNewValue() > 0;
  }

  /**
   * The view comes from the structure row, or else from the provider's view map, and the check
   * stops if neither has it. A row without a parent only gets the root level check. A parent whose
   * structure row is missing from the map is refused with M00164.
   */
  private void validateParent(ExtendedDataEntity dataEntity, Long viewId,
      Map<String, Object> orgMap, DynamicObject parentStructObj) {
    DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
    DynamicObject viewObj = structureObj.getDynamicObject("view");
    if (viewObj == null) {
      viewObj = orgOpContext.getDataProvider().getViewDynamicObjectMap()
          .get(viewId);
      if (viewObj == null) {
        return;
      }
    }
    DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
    if (parentObj == null) {
      validateLevel(dataEntity, viewObj, structureObj, null);
      return;
    }
    if (parentStructObj == null) {
      this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00164",
          new Object[] { parentObj.getString("name"), viewObj.getString("name") }));
      return;
    }
    validateLevel(dataEntity, viewObj, structureObj, parentStructObj);
    // View 1 is the only view where an unfrozen child under a frozen parent is refused, and the
    // refusal ends this method before the cycle checks run.
    if (1L == viewId.longValue()) {
      // 主组织树中上级组织冻结时，下级组织也必须是冻结状态
      if (!structureObj.getBoolean("isfreeze")
          && parentStructObj.getBoolean("isfreeze")) {
        this.validatorHandler.handle(dataEntity,
            OrgMessage.getMessage("M00167", new Object[] { viewObj.getString("name") }));
        return;
      }
    }
    validateParent(structureObj, parentStructObj, viewObj, dataEntity);
  }

  /**
   * Runs only outside save mode. The expected level is 1 for a root and the parent's level plus 1
   * otherwise. For example, a parent at level 3 and a row at level 5 give M00210 with 5 and 4.
   */
  private void validateLevel(ExtendedDataEntity dataEntity, DynamicObject viewObj,
      DynamicObject structureObj, DynamicObject parentStructObj) {
    if (this.validateAndSave) {
      return;
    }
    int level = structureObj.getInt("level");
    int correctLevel = 1;
    if (parentStructObj != null) {
      correctLevel += parentStructObj.getInt("level");
    }
    if (level != correctLevel) {
      validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00210", new Object[] {
          viewObj.getString("name"), Integer.valueOf(level), Integer.valueOf(correctLevel), }));
    }
  }

  /**
   * Refuses a parent set to the org itself (M00165) and a blank long number (M00169). It also
   * refuses a cycle (M00166), found in two ways: the parent's long number lies under this org's
   * long number, or a segment of this org's own long number repeats.
   */
  private void validateParent(DynamicObject structureObj, DynamicObject parentStructObj,
      DynamicObject viewObj, ExtendedDataEntity dataEntity) {
    DynamicObject orgObj = dataEntity.getDataEntity();
    long id = orgObj.getLong("id");
    DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
    long parentId = parentObj.getLong("id");
    // 禁止设置上级为自身
    if (id == parentId) {
      this.validatorHandler.handle(dataEntity,
          OrgMessage.getMessage("M00165", new Object[] { viewObj.getString("name") }));
      return;
    }
    // 禁止循环设置组织上级形成环
    String longNumber = structureObj.getString("longnumber");
    if (StringUtils.isBlank(longNumber)) {
      this.validatorHandler.handle(dataEntity,
          OrgMessage.getMessage("M00169", new Object[] { orgObj.getString("name") }));
      return;
    }
    // The appended "!" limits the match to real descendants. With an own long number of "01!02", a
    // parent of "01!02!05" is refused, but "01!020" is not.
    if (parentStructObj.getString("longnumber").startsWith(longNumber + "!")) {
      this.validatorHandler.handle(dataEntity,
          OrgMessage.getMessage("M00166", new Object[] { viewObj.getString("name") }));
      return;
    }

    // A repeated segment also means a cycle. For example, "01!02!01" has "01" a second time, so it
    // is refused.
    String[] numbers = longNumber.split("!");
    List<String> numberList = new ArrayList<>(numbers.length);
    for (String number : numbers) {
      if (numberList.contains(number)) {
        this.validatorHandler.handle(dataEntity,
            OrgMessage.getMessage("M00166", new Object[] { viewObj.getString("name") }));
        return;
      }
      numberList.add(number);
    }
  }

  /**
   * Outside save mode, a structure row whose view is not enabled for this org is refused with
   * M00171.
   */
  private void validateEnable(ExtendedDataEntity dataEntity, Map<String, Object> orgMap) {
    if (this.validateAndSave) {
      return;
    }
    DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
    if (!structureObj.getBoolean("viewenable")) {
      validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00171",
          new Object[] { structureObj.getDynamicObject("view").getString("name") }));
    }
  }

  /**
   * Outside save mode, a viewstatus other than "C" is refused with M00172.
   */
  private void validateStatus(ExtendedDataEntity dataEntity, Map<String, Object> orgMap) {
    if (this.validateAndSave) {
      return;
    }
    DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
    if (!"C".equals(structureObj.get("viewstatus"))) {
      this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00172",
          new Object[] { structureObj.getDynamicObject("view").getString("name") }));
    }
  }

  /**
   * Any change to isfreeze in this view is refused in both modes: a new value of true gives
   * M00184, and false gives M00185. The new value is cast to Boolean.
   */
  private void validateFreeze(ExtendedDataEntity dataEntity, Long viewId) {
    DynamicObject orgObj = dataEntity.getDataEntity();
    OrgChangeData changeData = this.changeDataProvider.getStructureProperty(orgObj.getLong("id"),
        viewId, "isfreeze");
    if (changeData == null) {
      return;
    }
    this.validatorHandler.handle(dataEntity, OrgMessage
        .getMessage(((Boolean) changeData.getNewValue()).booleanValue() ? "M00184" : "M00185"));
  }

  /**
   * In views whose treetype is not "16", every org must be a control unit (M00173). In "16" views,
   * a control unit is refused (M00174) if its parent id is in the error set or its parent's
   * structure is not a control unit. A saved org that is not a control unit goes on to
   * validateCancelCtrlUnit.
   */
  private void validateCtrlUnit(ExtendedDataEntity dataEntity, Long viewId,
      Map<String, Object> orgMap) {
    DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
    DynamicObject viewObj = structureObj.getDynamicObject("view");
    if (viewObj == null) {
      return;
    }
    DynamicObject orgObj = dataEntity.getDataEntity();
    if (!"16".equals(viewObj.getString("treetype"))) {
      if (!structureObj.getBoolean("isctrlunit")) {
        this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00173",
            new Object[] { viewObj.getString("name"), orgObj.getString("name") }));
      }
      return;
    }
    if (structureObj.getBoolean("isctrlunit")) {
      // 业务单元的上级组织也必须是业务单元
      DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
      long parentId = 0L;
      DynamicObject parentStructureObj = null;
      if (parentObj != null) {
        parentId = parentObj.getLong("id");
        parentStructureObj = (DynamicObject) orgMap.get("structure.viewparent");
      }
      // For a root, parentId stays 0 and the parent structure stays null, so only the error set's
      // content decides.
      if (orgOpContext.getErrorIds().contains(parentId) || ((parentStructureObj != null)
          && !parentStructureObj.getBoolean("isctrlunit"))) {
        this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00174",
            new Object[] { viewObj.getString("name"), orgObj.getString("name") }));
      }
    } else if (orgObj.getDataEntityState().getFromDatabase()) {
      // 判断被取消业务单元后，下级是否有被设置业务单元的
      validateCancelCtrlUnit(dataEntity, viewId, orgMap);
    }
  }

  /**
   * A root that is not a control unit is refused (M00175). A leaf, or a row whose isctrlunit did
   * not change, passes. Otherwise, saved descendants in this view that are control units are read
   * by the "longnumber!" prefix, and the first one still left under this org refuses it with
   * M00176.
   */
  private void validateCancelCtrlUnit(ExtendedDataEntity dataEntity, Long viewId,
      Map<String, Object> orgMap) {
    DynamicObject orgObj = dataEntity.getDataEntity();
    DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
    if (structureObj.getDynamicObject("viewparent") == null) {
      this.validatorHandler.handle(dataEntity,
          OrgMessage.getMessage("M00175", new Object[] { orgObj.getString("name") }));
      return;
    }
    if (structureObj.getBoolean("isleaf")) {
      return;
    }
    long id = orgObj.getLong("id");
    OrgChangeData orgChangeData = this.changeDataProvider.getStructureProperty(id, viewId,
        "isctrlunit");
    if (orgChangeData == null) {
      return;
    }
    QFilter viewFilter = new QFilter("view", "=", viewId);
    QFilter ctrlUnitFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
    QFilter longNumberFilter = QFilter.like("longnumber",
        structureObj.getString("longnumber") + "!" + "%");
    QFilter[] filters = new QFilter[] { viewFilter, ctrlUnitFilter, longNumberFilter };
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(
        "OrgStructureValidator.validateCancelCtrlUnit", "bos_org_structure",
        "org,org.name name,parent,isctrlunit", filters, "");) {
      for (Row row : dataSet) {
        Long subOrgId = row.getLong("org");
        Map<Long, Map<String, OrgChangeData>> viewDeletedMap = changeDataProvider.getViewChangeData(
            subOrgId, "delete");
        // A descendant that leaves this view in the same operation no longer matters.
        if (viewDeletedMap.containsKey(viewId)) {
          continue;
        }
        // A descendant whose parent is changed to some id other than this org is skipped. A deeper
        // descendant whose parent is unchanged is still checked.
        if (isParentChanged(viewId, subOrgId, id)) {
          continue;
        }
        orgChangeData = changeDataProvider.getStructureProperty(subOrgId, viewId,
            "isctrlunit");
        // A descendant that is itself being changed to a non-control unit is skipped.
        if ((orgChangeData != null) && !(Boolean) orgChangeData.getNewValue()) {
          continue;
        }
        this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00176", new Object[] {
            structureObj.getDynamicObject("view").getString("name"),
            orgObj.getString("name"), row.getString("name"), }));
        return;
      }
    }
  }

  /**
   * Returns false when the org's viewparent in this view did not change. Otherwise it returns true
   * unless the new parent equals parentId.
   */
  private boolean isParentChanged(Long viewId, long id, long parentId) {
    OrgChangeData orgChangeData = this.changeDataProvider.getStructureProperty(id, viewId,
        "viewparent");
    if (orgChangeData == null) {
      return false;
    }
    return parentId != (long) orgChangeData.getNewValue();
  }

  /**
   * For each structure deleted from a default view whose treetypeid object is present, the org is
   * refused with M00206 when its isfreeze change record has an old value of true. The message
   * names the tree type's fname and the view.
   */
  private void validateBizFreeze() {
    Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = orgOpContext
        .getChangeDataProvider().getData();
    for (Entry<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> entry : data
        .entrySet()) {
      Map<String, Map<Long, Map<String, OrgChangeData>>> structureMap = entry
          .getValue().get("structure");
      if (structureMap == null) {
        continue;
      }
      Map<Long, Map<String, OrgChangeData>> deleteMap = structureMap.get("delete");
      if (deleteMap == null) {
        continue;
      }
      for (Entry<Long, Map<String, OrgChangeData>> viewEntry : deleteMap.entrySet()) {
        DynamicObject viewObj = orgOpContext.getDataProvider()
            .getViewDynamicObjectMap().get(viewEntry.getKey());
        if ((viewObj == null) || !viewObj.getBoolean("isdefault")) {
          continue;
        }
        DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
        if (bizObj == null) {
          continue;
        }
        Map<String, OrgChangeData> changeMap = viewEntry.getValue();
        OrgChangeData orgChangeData = changeMap.get("isfreeze");
        // The old value is cast to boolean, so it must be a non-null Boolean whenever an isfreeze
        // record exists.
        if ((orgChangeData != null) && (boolean) orgChangeData.getOldValue()) {
          this.validatorHandler.handle(this.dataEntityMap.get(entry.getKey()),
              OrgMessage.getMessage("M00206", new Object[] { bizObj.getString("fname"),
                  viewObj.getString("name") }));
        }
      }
    }
  }
}
