/*
 * Builds the organisation difference report for one sync task by comparing the yzj org list with
 * the orgs already in the ERP system. The create method fetches the yzj data and reports any fetch
 * error. It then numbers and levels the yzj data, backs up both sides, checks the root org, loads
 * the ERP orgs and hands both lists to createReport. createReport pairs the two sides first by yzj
 * org id, then by full name, and removes each matched entry from both lists, so whatever is left
 * becomes "add" (yzj side) or "freeze" (ERP side) reports. The instance fields yzjRootId and
 * yzjRootName are filled during initialisation and read by every later step. Every report goes to
 * YzjSyncReport.add.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.utils.YzjDiffUtils;
import kd.bos.org.yunzhijia.diff.IGetBizData;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncReport;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.DifferenceType;
import kd.bos.org.yunzhijia.model.OrgCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 生成组织同步差异报告
 */
public class OrgSyncReport {

    /**
     * 默认的日志对象
     */
    private static final Log log = LogFactory.getLog(OrgSyncReport.class);

    /**
     * 任务Id
     */
    private final long taskId;

    /**
     * 同步程序运行环境参数
     */
    protected SyncContextParam contextParam;

    /**
     * 云之家根组织Id
     */
    private String yzjRootId = "";

    /**
     * 云之家根组织名称
     */
    private String yzjRootName = "";

    /**
     * 组织编码格式
     */
    private static final String ORG_NUMBER_FORMAT = "%06d";

    /**
     * 云之家数据对应的苍穹数据
     */
    private static final String ERP_DATA_MAP = "erp_data_map";

    /**
     * The task id is read once here and stamped on every report this instance writes, so
     * contextParam must not be null and must already carry its task id and yzj config.
     */
    public OrgSyncReport(SyncContextParam contextParam) {
        this.contextParam = contextParam;
        this.taskId = contextParam.getTaskId();
    }

    /**
     * 创建差异报告
     *
     * @return 是否生成了差异对比报告
     */
    public boolean create() {
        // Progress text is pushed before each slow stage (fetch, backup, load, compare), so the
        // task screen shows which step is running.
        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在获取云之家的组织信息，请稍等。", "OrgSyncReport_0", "bos-org-formplugin"));
        //获取云之家组织列表
        IGetBizData yzj = new GetYzjOrgDataImpl(contextParam.getYzjConfig());
        // The yzj fetch returns a map; a null or empty map, an error message inside the map, or an
        // empty "yzj_org" list each end the run with a single error report and a false result.
        Map<String, Object> yzjData = yzj.getBizData();
        //数据出错处理
        if (yzjData == null || yzjData.isEmpty()) {
            String msg = OrgMessage.getMessage("M00062");
            createGetDataErrorReport(msg);
            return false;
        }
        String msg = YzjDiffUtils.getErrorMessage(yzjData);
        if (StringUtils.isNotBlank(msg)) {
            createGetDataErrorReport(msg);
            return false;
        }
        // Unchecked cast: the "yzj_org" entry must hold a list of field maps, one per yzj org.
        List<Map<String, Object>> yzjOrgList = (List<Map<String, Object>>) yzjData.get("yzj_org");
        if (Utils.isListEmpty(yzjOrgList)) {
            msg = OrgMessage.getMessage("M00062");
            createGetDataErrorReport(msg);
            return false;
        }
        //初始化上下文参数（云之家获取导入的组织数据缓存起来，用于备份）
        contextParam.getOrgList().addAll(yzjOrgList);
        // parentList receives the parent id of each non-root yzj entry, in list order and with
        // repeats, and is filled by initYzjData for the backup below.
        List<String> parentList = new ArrayList<>();
        // initYzjData must run before the backup and the root check, because it sets yzjRootId and
        // yzjRootName and writes org, number, longnumber and level into every kept map.
        TreeMap<Integer, Map<String, Map<String, Object>>> levelMap = initYzjData(yzjOrgList, parentList);

        //备份云之家获取到的组织信息
        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在备份云之家的组织信息，请稍等。", "OrgSyncReport_1", "bos-org-formplugin"));
        // A failed yzj backup stops the run without writing any report from this class.
        if (!OrgSyncBackup.saveYzjData(taskId, yzjRootName, levelMap, parentList)) {
            return false;
        }

        //备份系统变更前的组织信息
        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在备份当前系统的组织信息，请稍等。", "OrgSyncReport_2", "bos-org-formplugin"));
        // Both the "before" and "after" snapshots are taken here from the same current ERP data,
        // with a null filter.
        OrgSyncBackup.saveErpDataByFilter(taskId, "before", null);
        //备份系统变更后的组织信息
        OrgSyncBackup.saveErpDataByFilter(taskId, "after", null);

        //根组织校验
        if (!isRootOrgValid()) {
            // isRootOrgValid has already written a report for a missing root or a root id
            // mismatch, so no property comparison is done in that case.
            return false;
        }

        //获取苍穹现有的所有组织
        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在获取当前系统的组织信息，请稍等。", "OrgSyncReport_3", "bos-org-formplugin"));
        // The ERP list is loaded only after the root check passes, so the id and full-name
        // matching below never runs against a system without a matching root.
        List<Map<String, Object>> erpOrgList = getErpData();

        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("组织信息的差异对比中，请稍候。", "OrgSyncReport_4", "bos-org-formplugin"));
        //生成差异报告
        createReport(yzjOrgList, erpOrgList);
        // A true result means the comparison ran; the individual reports may still carry error
        // statuses.
        return true;

    }

    /**
     * 保存获取数据错误的同步报告
     *
     * @param msg 错误信息
     */
    private void createGetDataErrorReport(String msg) {
        // Writes one report with status 3 and a single "manual" entry whose note is the given
        // message; the modifier is the current user and the modify time is the current epoch
        // milliseconds, stored as a string.
        List<SyncReport> reportList = new ArrayList<>(1);
        String userId = RequestContext.get().getUserId();
        String curTime = Long.toString(Calendar.getInstance().getTimeInMillis());
        SyncReport report = new SyncReport();
        report.setTaskId(taskId);
        report.setStatus(3);
        report.setDataType(DifferenceType.ORG.getKey());
        report.setModifier(userId);
        report.setModifyTime(curTime);
        List<SyncReportEntry> entryList = report.getEntryList();
        SyncReportEntry reportEntry = new SyncReportEntry();
        reportEntry.setOperation("manual");
        reportEntry.setNote(msg);
        entryList.add(reportEntry);
        reportList.add(report);

        YzjSyncReport.add(reportList);
    }


    /**
     * 初始化云之家数据
     *
     * @param yzjOrgList 云之家组织数据
     * @param parentList 有上级的对象列表
     */
    private TreeMap<Integer, Map<String, Map<String, Object>>> initYzjData(List<Map<String, Object>> yzjOrgList, List<String> parentList) {
        // levelMap groups the kept yzj entries by computed level, and the TreeMap keeps the levels
        // in ascending key order for the backup.
        TreeMap<Integer, Map<String, Map<String, Object>>> levelMap = new TreeMap<>();
        int index = 1;
        // One ERP org id is reserved per input entry in a single batch. Entries with a blank id
        // are skipped without using an id, so idIndex never passes the array length.
        long[] orgIdArr = ORM.create().genLongIds("bos_org", yzjOrgList.size());
        int idIndex = 0;
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // An explicit iterator is used so that entries with a blank id can be removed from the
        // caller's list in place; later steps never see them.
        for (Iterator<Map<String, Object>> iterator = yzjOrgList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> dtYzj = iterator.next();
            Object idObj = dtYzj.get("id");
            if (StringUtils.isBlank(idObj)) {
                iterator.remove();
                continue;
            }
            String yzjOrgId = idObj.toString();
            //表示没有父级，为根组织
            Object parentId = dtYzj.get("parentId");
            // An entry without parentId is treated as the root and stays at level 1; if several
            // entries lack a parent, the last one read sets the root fields.
            int level = 1;
            if (StringUtils.isBlank(parentId)) {
                this.yzjRootId = yzjOrgId;
                this.yzjRootName = String.valueOf(dtYzj.get("name"));
            } else {
                parentList.add(parentId.toString());
                String yzjDepartment = String.valueOf(dtYzj.get("department"));
                // The regex "\\\\" splits on a single backslash. A department value "A\B" gives
                // two parts and level 3; a value with no backslash gives level 2.
                String[] names = yzjDepartment.split("\\\\");
                level = names.length + 1;
                // Every non-root entry gets the ERP root org id as its "parent", whatever its yzj
                // parentId is; the real nesting is carried only by parentId and level.
                dtYzj.put("parent", rootOrgId);
            }
            //生成组织id
            dtYzj.put("org", orgIdArr[idIndex++]);
            //生成组织编码
            String number = String.format(ORG_NUMBER_FORMAT, index++);
            // Numbers come from a counter that starts at 1 and moves only for kept entries, so the
            // first kept entry is "000001" and the twelfth is "000012". Past 999999 the format
            // simply widens. longnumber gets the same single segment.
            dtYzj.put("number", number);
            dtYzj.put("longnumber", number);

            dtYzj.put("level", level);
            //按层级归类
            Map<String, Map<String, Object>> yzjOrgMap = levelMap.get(level);
            // The inner map for a level is created the first time that level appears. Two entries
            // with the same yzj id at one level leave only the later one in levelMap.
            if (yzjOrgMap == null) {
                yzjOrgMap = new HashMap<>();
            }
            yzjOrgMap.put(yzjOrgId, dtYzj);
            levelMap.put(level, yzjOrgMap);
        }
        return levelMap;
    }

    /**
     * 根组织校验
     *
     * @return 根组织是否有效
     */
    private boolean isRootOrgValid() {
        // Looks in org view "01" for the structure row whose org is the ERP root org id, or whose
        // parent is 0; only the first returned row is compared.
        String selectFields = "id,org,org.name name,org.fyzjorgid yzjorgid";
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter orgFilter = new QFilter("org", "=", OrgUnitServiceHelper.getRootOrgId());
        orgFilter = orgFilter.or(new QFilter("parent", "=", 0));
        QFilter[] filters = {viewFilter, orgFilter};
        DynamicObjectCollection rootOrgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        //当根组织不存在时，生成新增根组织的同步报告
        if (Utils.isListEmpty(rootOrgCol)) {
            saveAddRootReport();
            return false;
        }
        DynamicObject rootOrg = rootOrgCol.get(0);
        String erpRootId = rootOrg.getString("yzjorgid");
        String erpRootName = rootOrg.getString("name");
        boolean isValid = true;
        SyncReport report = null;
        // Only an id mismatch makes the root invalid. A name-only mismatch adds a "rootName" entry
        // but still returns true. Example: ids equal, names differ gives one report with one entry
        // and a true result.
        if (!this.yzjRootId.equals(erpRootId)) {
            isValid = false;
            report = genRootOrgSyncReport(report, erpRootId, erpRootName, true);
        }
        if (!this.yzjRootName.equals(erpRootName)) {
            report = genRootOrgSyncReport(report, erpRootId, erpRootName, false);
        }
        // Both mismatches share one report object, because genRootOrgSyncReport returns the report
        // it was given, or the one it created.
        YzjSyncReport.add(report);
        return isValid;
    }

    /**
     * 生成一条添加根组织的同步报告
     */
    private void saveAddRootReport() {
        // Uses the yzj root id and name stored by initYzjData; the entry's yzj value is the root
        // id, and its note comes from message M00063.
        SyncReport report = new SyncReport();
        report.setTaskId(taskId);
        report.setDataType(DifferenceType.ORG.getKey());
        report.setSyncObject(yzjRootName);
        report.setYzjDataId(yzjRootId);
        report.setStatus(0);
        List<SyncReportEntry> entryList = report.getEntryList();
        SyncReportEntry reportEntry = new SyncReportEntry();
        reportEntry.setOperation("add");
        reportEntry.setProperty("rootOrg");
        reportEntry.setYzjValue(yzjRootId);
        //当根组织不存在时，不允许继续发起同步
        String note = OrgMessage.getMessage("M00063");
        reportEntry.setNote(note);
        entryList.add(reportEntry);

        YzjSyncReport.add(report);
    }

    /**
     * 生成一条根组织属性不相同的同步报告
     */
    private SyncReport genRootOrgSyncReport(SyncReport report, String erpRootId, String erpRootName, boolean isIdPro) {
        // The report header is built only on the first call; a second call appends one more entry
        // to the same report, so an id and a name difference appear together. The ERP data id is
        // always the ERP root org id.
        if (report == null) {
            report = new SyncReport();
            report.setTaskId(taskId);
            //根组织不一致，不允许继续发起同步
            report.setStatus(0);
            report.setDataType(DifferenceType.ORG.getKey());
            report.setSyncObject(erpRootName);
            report.setYzjDataId(yzjRootId);
            report.setErpDataId(Long.toString(OrgUnitServiceHelper.getRootOrgId()));
        }
        List<SyncReportEntry> entryList = report.getEntryList();
        SyncReportEntry reportEntry = new SyncReportEntry();
        reportEntry.setOperation("edit");
        String note = "";
        // isIdPro picks which pair is recorded: the yzj root id against the ERP yzjorgid, or the
        // yzj root name against the ERP org name.
        if (isIdPro) {
            reportEntry.setProperty("rootId");
            reportEntry.setYzjValue(yzjRootId);
            reportEntry.setErpValue(erpRootId);
            note = OrgMessage.getMessage("M00064");
        } else {
            reportEntry.setProperty("rootName");
            reportEntry.setYzjValue(yzjRootName);
            reportEntry.setErpValue(erpRootName);
            note = OrgMessage.getMessage("M00065");
        }
        reportEntry.setNote(note);
        entryList.add(reportEntry);
        return report;
    }

    /**
     * 查询苍穹现有的所有组织
     *
     * @return 苍穹组织数据
     */
    private List<Map<String, Object>> getErpData() {
        // The ERP org list is read from the "erp_org" entry of the returned map, with the same
        // list-of-field-maps shape as the yzj side.
        IGetBizData erp = new GetErpOrgDataImpl();
        Map<String, Object> erpData = erp.getBizData();
        return (List<Map<String, Object>>) erpData.get("erp_org");
    }

    /**
     * 按差异类型生成组织信息差异报告
     *
     * @param yzjOrgList 云之家组织信息
     * @param erpOrgList 苍穹组织信息
     */
    private void createReport(List<Map<String, Object>> yzjOrgList, List<Map<String, Object>> erpOrgList) {
        // Both input lists are changed in place: matched, duplicate, invalid and root entries are
        // removed, so after the two matching passes only unmatched entries are left.
        log.debug("开始生成金蝶云和云之家的组织信息差异报告");
        // initYzjData can remove every entry whose id is blank, so the list can arrive empty here
        // even though create checked it earlier.
        if (Utils.isListEmpty(yzjOrgList)) {
            String msg = OrgMessage.getMessage("M00062");
            createGetDataErrorReport(msg);
            return;
        }
        //记录有非法字符的名称
        List<Map<String, Object>> errorNameList = new ArrayList<>();
        //记录修改上级组织且上级变换(移动)的组织列表
        List<Map<String, Object>> newParentList = new ArrayList<>();
        //记录修改了上级组织，但是上级组织没有变化(修改了上级组织的名称)
        List<Map<String, Object>> newFullnameList = new ArrayList<>();
        //记录关键属性和关键属性不匹配的列表，需要变化属性记录，每条数据针对一个具体不匹配属性
        List<Map<String, Object>> newProList = new ArrayList<>();
        //查询要导入的组织名称，是否有重复，并记录重复的组织
        List<String> duplicateNameList = getDuplicateYzjFullname(yzjOrgList, erpOrgList);
        //查询要导入的云之家组织Id，是否有重复，并记录重复的对象
        List<String> duplicateIdList = getDuplicateYzjOrgId(erpOrgList);
        // 获取所有苍穹中已存在的云之家组织Id
        List<String> erpExistsYzjOrgIds = getAllErpYzjOrgId(erpOrgList);
        // By this point the duplicate checks have already written their reports and removed frozen
        // rows that clash with active ones from both lists. They have also collected every ERP yzj
        // org id, before the root rows are removed below.
        OrgCompareRuleSingleton ruleInstance = OrgCompareRuleSingleton.getInstance();
        List<CompareRule> ruleList = ruleInstance.getRules();
        //按云之家组织Id索引苍穹组织
        String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // orgMap indexes ERP rows by trimmed yzjorgid for the id pass; when two rows share an id,
        // the first one seen is kept.
        Map<String, Map<String, Object>> orgMap = new HashMap<>(erpOrgList.size());
        for (Iterator<Map<String, Object>> erpIter = erpOrgList.iterator(); erpIter.hasNext(); ) {
            Map<String, Object> dtErp = erpIter.next();
            long orgId = Long.parseLong(dtErp.get("orgId").toString());
            Object parentorgid = dtErp.get("parentorgid");
            // The ERP root org and rows with a blank or zero parent org id are dropped, so they
            // are never matched, moved or frozen. orgId and parentorgid must parse as long values.
            if (rootOrgId == orgId || StringUtils.isBlank(parentorgid) || 0L == Long.parseLong(parentorgid.toString())) {
                erpIter.remove();
                continue;
            }
            String erpFullname = Utils.nullToEmpty(dtErp.get("fullname")).toString().trim();
            String erpYzjOrgId = Utils.nullToEmpty(dtErp.get("yzjorgid")).toString().trim();
            // ERP rows whose full name or yzj id was reported as a duplicate are dropped, so they
            // are neither matched nor reported again as freeze candidates.
            if (duplicateNameList.contains(erpFullname) || duplicateIdList.contains(erpYzjOrgId)) {
                erpIter.remove();
                continue;
            }
            // Rows with a blank yzjorgid stay in erpOrgList but are not indexed, so only the
            // full-name pass can match them.
            if (!StringUtils.isBlank(erpYzjOrgId) && !orgMap.containsKey(erpYzjOrgId)) {
                orgMap.put(erpYzjOrgId, dtErp);
            }
        }
        // First pass: pair each yzj entry with the ERP row that already holds its yzj id.
        for (Iterator<Map<String, Object>> yzjIter = yzjOrgList.iterator(); yzjIter.hasNext(); ) {
            Map<String, Object> dtYzj = yzjIter.next();
            Object name = dtYzj.get("name");
            //用于记录非法字符名称的对象，用于生成差异报告
            if (StringUtils.isBlank(name)) {
                dtYzj.put("error", OrgMessage.getMessage("M00066"));
                errorNameList.add(dtYzj);
                yzjIter.remove();
                continue;
            }

            // isOrgNameValid returns a non-blank message when the name breaks the naming rules and
            // a blank one when it is acceptable.
            String msg = OrgViewUtils.isOrgNameValid(name.toString());
            if (StringUtils.isNotBlank(msg)) {
                dtYzj.put("error", msg);
                errorNameList.add(dtYzj);
                yzjIter.remove();
                continue;
            }
            // 根组织默认校验通过，不做其他逻辑判断
            if (StringUtils.isBlank(dtYzj.get("parentId"))) {
                yzjIter.remove();
                continue;
            }
            String yzjOrgId = String.valueOf(dtYzj.get("id"));
            String yzjFullname = Utils.nullToEmpty(dtYzj.get("fullname")).toString().trim();
            // Entries whose full name or id is a known duplicate are removed; their manual reports
            // already exist.
            if (duplicateNameList.contains(yzjFullname) || duplicateIdList.contains(yzjOrgId)) {
                yzjIter.remove();
                continue;
            }
            Map<String, Object> dtErp = orgMap.get(yzjOrgId);
            // Without an id match the entry stays in the list for the full-name pass in
            // compareFullname.
            if (CollectionUtils.isEmpty(dtErp)) {
                continue;
            }
            String erpFullname = Utils.nullToEmpty(dtErp.get("fullname")).toString().trim();
            // The matched ERP row is attached under ERP_DATA_MAP; the move and property report
            // builders read ERP values and orgId from it.
            dtYzj.put(ERP_DATA_MAP, dtErp);
            String yzjParentId = String.valueOf(dtYzj.get("parentId"));
            String erpParentId = String.valueOf(dtErp.get("yzjparentorgid"));
            //上级组织云之家 Id不同，说明上级组织变化了
            if (!yzjParentId.equals(erpParentId)) {
                // Each queued item is a shallow copy, so later puts on dtYzj, such as a new
                // "property" rule, do not change items already in a list.
                Map<String, Object> proMap = new HashMap<>(dtYzj);
                newParentList.add(proMap);
            } else {
                //如果上下级组织 Id相等，但上级组织的名称不同，说明上级组织名称变化了，则更改
                String yzjParentFullname = StringUtils.substringBeforeLast(yzjFullname, fullNameSep);
                String erpParentFullname = StringUtils.substringBeforeLast(erpFullname, fullNameSep);
                if (!yzjParentFullname.equals(erpParentFullname)) {
                    Map<String, Object> proMap = new HashMap<>(dtYzj);
                    newFullnameList.add(proMap);
                }
            }
            // Full name and parent id are skipped because the move lists cover them. Values are
            // compared as trimmed strings with null read as empty. Each differing rule queues its
            // own copy, tagged with that rule under "property".
            for (CompareRule rule : ruleList) {
                if ("fullname".equals(rule.getDestFld()) || "yzjparentorgid".equals(rule.getDestFld())) {
                    continue;
                }
                if (!Utils.nullToEmpty(dtYzj.get(rule.getSrcFld())).toString().trim()
                        .equals(Utils.nullToEmpty(dtErp.get(rule.getDestFld())).toString().trim())) {
                    dtYzj.put("property", rule);
                    Map<String, Object> proMap = new HashMap<>(dtYzj);
                    newProList.add(proMap);
                }
            }
            // Removing the pair from both lists marks it as handled; List.remove drops the first
            // element that is equal in content to dtErp.
            erpOrgList.remove(dtErp);
            yzjIter.remove();
        }

        // Invalid-name reports are written before the full-name pass, but their entries were
        // already removed from the yzj list in the loop above.
        createInvalidNameReport(errorNameList);

        //用于记录已停用且被云之家引用，需要取消冻结的对象
        List<Map<String, Object>> unFreezeList = new ArrayList<>();
        // Second pass: yzj entries still unmatched are paired with leftover ERP rows by full name;
        // frozen matches go to unFreezeList and the rest queue an id-link edit in newProList.
        compareFullname(yzjOrgList, erpOrgList, unFreezeList, newProList);

        //记录无法停用的组织全名，用于其他报告生成时设置状态
        List<String> errorFreezeList = new ArrayList<>();

        //生成无法停用的组织报告
        saveFreezeUnableReport(erpOrgList, errorFreezeList);

        //生成新增的组织差异报告
        saveAddNewReport(yzjOrgList, erpExistsYzjOrgIds);
        //生成取消冻结的差异报告
        saveUnFreezeReport(unFreezeList);
        //生成修改父级组织的差异报告
        saveMoveReport(newParentList, errorFreezeList, "yzjparentorgid");
        // Both move calls read errorFreezeList, which saveFreezeUnableReport has just filled.
        // saveFreezeReport runs last because it reports whatever saveFreezeUnableReport left in
        // erpOrgList.
        saveMoveReport(newFullnameList, errorFreezeList, "fullname");

        //生成其他属性修改的差异报告
        saveNewProReport(newProList, errorFreezeList);
        //生成停用的差异报告
        saveFreezeReport(erpOrgList);
    }


    /**
     * 获取所有苍穹中已存在的云之家组织Id。
     *
     * @param erpOrgList 苍穹中现有的所有组织
     * @return 已存在的云之家组织Id列表。
     */
    private List<String> getAllErpYzjOrgId(List<Map<String, Object>> erpOrgList) {
        // Called before the root and duplicate rows are removed in the first pass, so the list can
        // include their ids; repeats are kept. saveAddNewReport uses it to flag yzj orgs whose id
        // is already used in ERP.
        List<String> erpExistsYzjOrgIds = new ArrayList<>();
        for (Map<String, Object> erpOrg : erpOrgList) {
            if (StringUtils.isNotBlank(erpOrg.get("yzjorgid"))) {
                erpExistsYzjOrgIds.add(erpOrg.get("yzjorgid").toString());
            }
        }
        return erpExistsYzjOrgIds;
    }

    /**
     * 保存组织名称不规范不能导入的报告
     *
     * @param yzjDataList 不能导入的对象
     */
    private void createInvalidNameReport(List<Map<String, Object>> yzjDataList) {
        // Writes one status-3 "manual" report per rejected yzj org; the note joins that org's
        // stored error text with message M00067.
        if (Utils.isListEmpty(yzjDataList)) {
            return;
        }
        List<SyncReport> reportList = new ArrayList<>(yzjDataList.size());
        String userId = RequestContext.get().getUserId();
        String curTime = Long.toString(Calendar.getInstance().getTimeInMillis());
        for (Map<String, Object> yzjMap : yzjDataList) {
            SyncReport report = new SyncReport();
            String orgName = String.valueOf(yzjMap.get("name"));
            report.setTaskId(taskId);
            report.setStatus(3);
            report.setDataType(DifferenceType.ORG.getKey());
            report.setSyncObject(orgName);
            report.setYzjDataId(String.valueOf(yzjMap.get("id")));
            report.setModifier(userId);
            report.setModifyTime(curTime);
            List<SyncReportEntry> entryList = report.getEntryList();
            SyncReportEntry reportEntry = new SyncReportEntry();
            reportEntry.setOperation("manual");
            reportEntry.setProperty("name");
            reportEntry.setYzjValue(orgName);
            reportEntry.setNote(yzjMap.get("error") + OrgMessage.getMessage("M00067"));
            entryList.add(reportEntry);
            reportList.add(report);
        }
        YzjSyncReport.add(reportList);
    }

    /**
     * 组织名称相同（##比较全名才准确，Fullname）
     *
     * @param yzjOrgList  云之家组织信息
     * @param erpOrgList  苍穹组织信息
     * @param unFreezeList 要取消冻结的对象
     */
    private void compareFullname(List<Map<String, Object>> yzjOrgList,
            List<Map<String, Object>> erpOrgList,
            List<Map<String, Object>> unFreezeList,
            List<Map<String, Object>> newProList) {
        // idRule is the rule queued for full-name matches on active ERP rows, so that the yzj id
        // gets linked to the existing org.
        OrgCompareRuleSingleton ruleInstance = OrgCompareRuleSingleton.getInstance();
        List<CompareRule> ruleList = ruleInstance.getRules();
        CompareRule idRule = ruleInstance.getIdRule();
        //按组织全名索引苍穹组织
        final Map<String, Map<String, Object>> erpFullnameMap = new HashMap<>(erpOrgList.size());
        for (Map<String, Object> dtErp : erpOrgList) {
            String erpFullname = String.valueOf(dtErp.get("fullname"));
            if (StringUtils.isBlank(erpFullname) || erpFullnameMap.containsKey(erpFullname)) {
                continue;
            }
            erpFullnameMap.put(erpFullname, dtErp);
        }
        for (Iterator<Map<String, Object>> yzjIter = yzjOrgList.iterator(); yzjIter.hasNext(); ) {
            Map<String, Object> dtYzj = yzjIter.next();
            //跳过云之家根组织
            String yzjOrgId = String.valueOf(dtYzj.get("id"));
            // Any entry still carrying the yzj root id is removed so it cannot be matched by name
            // or reported as new.
            if (yzjOrgId.equals(yzjRootId)) {
                yzjIter.remove();
                continue;
            }
            //云之家数据对比苍穹数据，组织全名一致，其他因素不一致，则更新。
            String yzjFullname = String.valueOf(dtYzj.get("fullname"));
            Map<String, Object> dtErp = erpFullnameMap.get(yzjFullname);
            // Entries with no matching full name stay in yzjOrgList and become "add" reports in
            // saveAddNewReport.
            if (CollectionUtils.isEmpty(dtErp)) {
                continue;
            }
            dtYzj.put(ERP_DATA_MAP, dtErp);
            Object isFreeze = dtErp.get("isfreeze");
            // isfreeze must be a Boolean here. A frozen match queues an unfreeze, while an active
            // match queues the id-link edit; in both cases the other properties are compared next.
            if (null != isFreeze && (Boolean) isFreeze) {
                //如果云之家组织引用的是停用的组织，则取消停用
                Map<String, Object> proMap = new HashMap<>(dtYzj);
                unFreezeList.add(proMap);
            } else {
                //全名一致的，只处理云之家用于关联的id
                dtYzj.put("property", idRule);
                Map<String, Object> proMap = new HashMap<>(dtYzj);
                newProList.add(proMap);
            }
            compareOtherProperties(newProList, ruleList, dtYzj, dtErp);
            yzjIter.remove();
            // Removing both sides keeps matched ERP rows out of the freeze reports and matched yzj
            // entries out of the add reports.
            erpOrgList.remove(dtErp);
        }
    }

    /**
     * 比较组织其他属性的差异
     *
     * @param newProList 属性不相同
     * @param ruleList   属性规则
     * @param dtYzj      云之家的组织信息
     * @param dtErp      苍穹的组织信息
     */
    private void compareOtherProperties(List<Map<String, Object>> newProList, List<CompareRule> ruleList, Map<String, Object> dtYzj, Map<String, Object> dtErp) {
        // Unlike the first pass, yzjorgid is skipped too, because compareFullname queues the id
        // link through idRule. Each differing rule adds a separate copy to newProList.
        for (CompareRule rule : ruleList) {
            String destField = rule.getDestFld();
            if ("fullname".equals(destField)
                    || "yzjparentorgid".equals(destField)
                    || "yzjorgid".equals(destField)) {
                continue;
            }
            if (!Utils.nullToEmpty(dtYzj.get(rule.getSrcFld())).toString().trim()
                    .equals(Utils.nullToEmpty(dtErp.get(destField)).toString().trim())) {
                dtYzj.put("property", rule);
                Map<String, Object> proMap = new HashMap<>(dtYzj);
                newProList.add(proMap);
            }
        }
    }

    /**
     * 保存停用时，企业云组织Id为空或者为0的，记录异常
     *
     * @param erpOrgList 要修改状态的对象
     */
    private void saveFreezeUnableReport(List<Map<String, Object>> erpOrgList, List<String> errorFreezeList) {
        // erpOrgList now holds only ERP orgs that no yzj entry matched. This pass removes those
        // that must not get a plain freeze report.
        if (Utils.isListEmpty(erpOrgList)) {
            writeNoFreezeOrgDebugLog();
            return;
        }
        List<SyncReport> reportList = new ArrayList<>(erpOrgList.size());
        for (Iterator<Map<String, Object>> iterator = erpOrgList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> orgMap = iterator.next();
            String fullname = String.valueOf(orgMap.get("fullname"));
            String isFreeze = String.valueOf(orgMap.get("isfreeze"));
            //已停用的组织无需再停用
            if (StringUtils.isNotBlank(isFreeze) && ("1".equals(isFreeze) || Boolean.toString(true).equals(isFreeze))) {
                errorFreezeList.add(fullname);
                iterator.remove();
                continue;
            }
            Object erpYzjOrgId = orgMap.get("yzjorgid");
            //云之家组织Id为空或为0的组织无法停用，记录异常
            if (StringUtils.isBlank(erpYzjOrgId) || "0".equals(erpYzjOrgId.toString())) {
                errorFreezeList.add(fullname);
                SyncReport report = new SyncReport();
                List<SyncReportEntry> entryList = report.getEntryList();
                SyncReportEntry reportEntry = new SyncReportEntry();
                report.setTaskId(taskId);
                report.setDataType(DifferenceType.ORG.getKey());
                report.setSyncObject(String.valueOf(orgMap.get("name")));
                report.setErpDataId(String.valueOf(orgMap.get("orgId")));
                reportEntry.setOperation("freeze");
                reportEntry.setErpValue(fullname);
                report.setStatus(3);
                reportEntry.setNote(OrgMessage.getMessage("M00068"));
                entryList.add(reportEntry);
                reportList.add(report);
                iterator.remove();
            } else if (yzjRootId.equals(erpYzjOrgId.toString())) {
                //如果组织是云之家根组织关联的对象，不处理，跳过
                iterator.remove();
            }
        }
        // Entries bound to the yzj root id were also removed in this loop, so saveFreezeReport
        // never reports them.
        YzjSyncReport.add(reportList);
    }

    /**
     * 查询要导入的云之家组织Id，是否有重复，并记录重复的对象
     *
     * @param erpOrgList 苍穹的组织信息
     * @return 重复的云之家组织Id
     */
    private List<String> getDuplicateYzjOrgId(List<Map<String, Object>> erpOrgList) {
        // Checks only the ERP side; yzj entries are not checked for repeated ids here.
        return saveDuplicateReport(erpOrgList, "yzjorgid", false);
    }

    /**
     * 查询要导入的组织名称，是否有重复，并记录重复的对象
     *
     * @param yzjOrgList 云之家原始组织数据
     * @return 重复的组织名称
     */
    private List<String> getDuplicateYzjFullname(List<Map<String, Object>> yzjOrgList, List<Map<String, Object>> erpOrgList) {
        // Full-name duplicates from both sides go into one list. A name repeated on either side
        // excludes both the yzj entry and the ERP row carrying it from matching.
        List<String> duplicateList = saveDuplicateReport(yzjOrgList, "fullname", true);
        duplicateList.addAll(saveDuplicateReport(erpOrgList, "fullname", false));
        return duplicateList;
    }

    /**
     * 保存重复的数据出错报告
     *
     * @param orgDataList 组织数据
     * @param property    记录重复的列名称
     * @param isYzj       是否为云之家数据 true:为云之家，false:为苍穹的组织信息
     * @return 重复的属性值
     */
    private List<String> saveDuplicateReport(List<Map<String, Object>> orgDataList, String property, boolean isYzj) {
        // Groups entries by the string form of the property. The first entry with a value is kept,
        // and each later one is either resolved by freeze state or reported as a duplicate.
        if (Utils.isListEmpty(orgDataList)) {
            return new ArrayList<>(0);
        }
        int count = orgDataList.size();
        List<String> duplicateList = new ArrayList<>(count);
        List<Map<String, Object>> duplicateReportList = new ArrayList<>(count);
        Map<String, Map<String, Object>> duplicateMap = new HashMap<>(count);
        //记录与启用组织重复的停用组织，用于删除
        List<Map<String, Object>> uncheckFreezeList = new ArrayList<>(count);
        for (Iterator<Map<String, Object>> orgItor = orgDataList.iterator(); orgItor.hasNext(); ) {
            Map<String, Object> orgMap = orgItor.next();
            String propertyValue = String.valueOf(orgMap.get(property));
            if (StringUtils.isBlank(propertyValue)) {
                continue;
            }
            Map<String, Object> dupOrgMap = duplicateMap.get(propertyValue);
            if (dupOrgMap == null) {
                duplicateMap.put(propertyValue, orgMap);
            } else {
                Object isFreeze = dupOrgMap.get("isfreeze");
                Object curIsFreeze = orgMap.get("isfreeze");
                boolean isDuplicate = true;
                // A frozen entry paired with an active one is not a duplicate: the active one
                // stays in the map and the frozen one is queued for removal. Example: frozen A,
                // then active B with the same value, so B stays and A is removed.
                if (isFreeze != null && curIsFreeze != null) {
                    if ((boolean) isFreeze && !(boolean) curIsFreeze) {
                        duplicateMap.put(propertyValue, orgMap);
                        isDuplicate = false;
                        uncheckFreezeList.add(dupOrgMap);
                    } else if (!(boolean) isFreeze && (boolean) curIsFreeze) {
                        isDuplicate = false;
                        uncheckFreezeList.add(orgMap);
                    }
                }
                // When both are active, both frozen or a freeze flag is missing, the later entry
                // is reported. The first clash for a value also reports the stored entry and
                // records the value once; a third clash reports only itself.
                if (isDuplicate) {
                    duplicateReportList.add(orgMap);
                    if (!duplicateList.contains(propertyValue)) {
                        duplicateReportList.add(dupOrgMap);
                        duplicateList.add(propertyValue);
                    }
                }
            }
        }
        // Frozen losers are removed from the caller's list in place, so later steps never see
        // them.
        orgDataList.removeAll(uncheckFreezeList);
        if (duplicateReportList.isEmpty()) {
            return duplicateList;
        }
        List<SyncReport> reportList = new ArrayList<>(duplicateReportList.size());
        for (Map<String, Object> orgMap : duplicateReportList) {
            SyncReport report = new SyncReport();
            List<SyncReportEntry> entryList = report.getEntryList();
            SyncReportEntry reportEntry = new SyncReportEntry();
            report.setTaskId(taskId);
            report.setStatus(3);
            report.setDataType(DifferenceType.ORG.getKey());
            report.setSyncObject(String.valueOf(orgMap.get("name")));
            // The report shape depends on the check: yzj id clashes record ids on both sides;
            // full-name clashes record only the side the data came from, with notes M00069, M00070
            // or M00071.
            if ("yzjorgid".equals(property)) {
                report.setYzjDataId(String.valueOf(orgMap.get(property)));
                report.setErpDataId(String.valueOf(orgMap.get("orgId")));
                reportEntry.setErpValue(String.valueOf(orgMap.get("fullname")));
                reportEntry.setNote(OrgMessage.getMessage("M00069"));
            } else if (isYzj) {
                report.setYzjDataId(String.valueOf(orgMap.get("id")));
                reportEntry.setYzjValue(String.valueOf(orgMap.get("fullname")));
                reportEntry.setNote(OrgMessage.getMessage("M00070"));
            } else {
                report.setErpDataId(String.valueOf(orgMap.get("orgId")));
                reportEntry.setErpValue(String.valueOf(orgMap.get("fullname")));
                reportEntry.setNote(OrgMessage.getMessage("M00071"));
            }
            reportEntry.setProperty(property);
            reportEntry.setOperation("manual");
            entryList.add(reportEntry);
            reportList.add(report);
        }
        YzjSyncReport.add(reportList);
        return duplicateList;
    }


    /**
     * 生成新增的组织差异报告
     *
     * @param yzjOrgList 云之家组织信息
     */
    private void saveAddNewReport(List<Map<String, Object>> yzjOrgList, List<String> erpExistsYzjOrgIds) {
        // yzjOrgList now holds only the yzj orgs matched neither by id nor by full name; each one
        // becomes an "add" report.
        if (Utils.isListEmpty(yzjOrgList)) {
            log.debug("无新增的组织");
            return;
        }
        //防止金蝶系统和当前同级节点名字相同，需要判断下级不能有名字重复的
        int count = yzjOrgList.size();
        // Parent ids are gathered, with repeats, so that the names of existing ERP children can be
        // fetched in a single query.
        List<Object> parentIds = new ArrayList<>(count);
        for (Map<String, Object> orgMap : yzjOrgList) {
            Object parentId = orgMap.get("parentId");
            if (StringUtils.isNotBlank(parentId)) {
                parentIds.add(parentId);
            }
        }
        Map<String, List<String>> subOrgNameMap = querySubOrgNameMap(count, parentIds);
        List<SyncReport> reportList = new ArrayList<>(yzjOrgList.size());
        for (Map<String, Object> orgMap : yzjOrgList) {
            Object parentId = orgMap.get("parentId");
            String orgName = String.valueOf(orgMap.get("name"));
            boolean isError = false;
            // A new org whose name already exists under the same yzj parent in ERP gets status 3
            // and note M00072, and this takes priority over the id check below.
            if (StringUtils.isNotBlank(parentId)) {
                List<String> orgNameList = subOrgNameMap.get(parentId.toString());
                if (orgNameList != null && orgNameList.contains(orgName)) {
                    isError = true;
                }
            }
            SyncReport report = new SyncReport();
            report.setTaskId(taskId);
            report.setDataType(DifferenceType.ORG.getKey());
            report.setSyncObject(orgName);
            String yzjOrgId = String.valueOf(orgMap.get("id"));
            report.setYzjDataId(yzjOrgId);
            List<SyncReportEntry> entryList = report.getEntryList();
            SyncReportEntry reportEntry = new SyncReportEntry();
            reportEntry.setOperation("add");
            reportEntry.setYzjValue(String.valueOf(orgMap.get("fullname")));
            if (isError) {
                report.setStatus(3);
                //当上级组织下存在同名的对象，不允许新增
                String note = OrgMessage.getMessage("M00072");
                reportEntry.setNote(note);
            } else if (erpExistsYzjOrgIds.contains(yzjOrgId)) {
                report.setStatus(3);
                reportEntry.setNote(OrgMessage.getMessage("M00069"));
            } else {
                report.setStatus(0);
            }
            entryList.add(reportEntry);
            reportList.add(report);
        }
        YzjSyncReport.add(reportList);
    }

    /**
     * 查询所属上级组织下的同级组织名称
     *
     * @param count     数据个数
     * @param parentIds 上级组织Id数据
     * @return 同级组织名称键值对
     */
    private Map<String, List<String>> querySubOrgNameMap(int count, List<Object> parentIds) {
        // The map is keyed by the ERP yzjparentorgid string and lists the names of the ERP
        // children of that parent in org view "01"; an empty input or result gives an empty map.
        Map<String, List<String>> subOrgNameMap = new HashMap<>(count);
        if (parentIds.isEmpty()) {
            return subOrgNameMap;
        }
        String selectFields = "org.name name, yzjparentorgid";
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter parentFilter = new QFilter("yzjparentorgid", "in", parentIds);
        QFilter[] filters = {viewFilter, parentFilter};
        DynamicObjectCollection subOrgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        if (Utils.isListEmpty(subOrgCol)) {
            return subOrgNameMap;
        }
        for (DynamicObject subOrg : subOrgCol) {
            String name = subOrg.getString("name");
            String yzjparentorgid = subOrg.getString("yzjparentorgid");
            List<String> orgNameList = subOrgNameMap.get(yzjparentorgid);
            if (orgNameList == null) {
                orgNameList = new ArrayList<>();
            }
            orgNameList.add(name);
            subOrgNameMap.put(yzjparentorgid, orgNameList);
        }
        return subOrgNameMap;
    }

    /**
     * 生成取消冻结的组织差异报告
     *
     * @param unFreezeList 组织数据
     */
    private void saveUnFreezeReport(List<Map<String, Object>> unFreezeList) {
        // Each entry must carry ERP_DATA_MAP from compareFullname; the report links the yzj id to
        // the frozen ERP orgId.
        if (Utils.isListEmpty(unFreezeList)) {
            writeNoFreezeOrgDebugLog();
            return;
        }
        List<SyncReport> reportList = new ArrayList<>(unFreezeList.size());
        for (Map<String, Object> orgMap : unFreezeList) {
            // 生成取消冻结的组织差异报告
            SyncReport report = new SyncReport();
            report.setTaskId(taskId);
            report.setStatus(0);
            report.setDataType(DifferenceType.ORG.getKey());
            report.setSyncObject(String.valueOf(orgMap.get("name")));
            report.setYzjDataId(String.valueOf(orgMap.get("id")));
            Map<String, Object> erpOrgMap = (Map<String, Object>) orgMap.get(ERP_DATA_MAP);
            report.setErpDataId(String.valueOf(erpOrgMap.get("orgId")));
            List<SyncReportEntry> entryList = report.getEntryList();
            SyncReportEntry reportEntry = new SyncReportEntry();
            reportEntry.setOperation("unfreeze");
            reportEntry.setProperty("yzjorgid");
            reportEntry.setYzjValue(String.valueOf(orgMap.get("fullname")));
            entryList.add(reportEntry);
            reportList.add(report);
        }

        YzjSyncReport.add(reportList);
    }

    /**
     * 生成停用的组织差异报告
     *
     * @param erpOrgList 要停用的苍穹组织
     */
    private void saveFreezeReport(List<Map<String, Object>> erpOrgList) {
        // The remaining ERP orgs are active, carry a non-zero yzj id and are not the yzj root, so
        // each one gets a status-0 freeze report.
        if (Utils.isListEmpty(erpOrgList)) {
            writeNoFreezeOrgDebugLog();
            return;
        }
        int count = erpOrgList.size();
        List<SyncReport> reportList = new ArrayList<>(count);
        for (Map<String, Object> orgMap : erpOrgList) {
            SyncReport report = new SyncReport();
            List<SyncReportEntry> entryList = report.getEntryList();
            SyncReportEntry reportEntry = new SyncReportEntry();
            report.setTaskId(taskId);
            report.setDataType(DifferenceType.ORG.getKey());
            report.setSyncObject(String.valueOf(orgMap.get("name")));
            report.setErpDataId(String.valueOf(orgMap.get("orgId")));
            reportEntry.setOperation("freeze");
            reportEntry.setErpValue(String.valueOf(orgMap.get("fullname")));
            report.setStatus(0);
            entryList.add(reportEntry);
            reportList.add(report);
        }
        YzjConfig yzjConfig = contextParam.getYzjConfig();
        // When the number of orgs to freeze reaches the configured limit, automatic sync is
        // switched off on the shared config object. Example: a limit of 10 with 10 freeze reports
        // disables it, while 9 does not.
        if (count >= yzjConfig.getOrgDisableLimit()) {
            yzjConfig.setAutoSync(false);
        }
        YzjSyncReport.add(reportList);
    }

    /**
     * 生成修改父级组织的差异报告
     *
     * @param newParentList 组织数据
     */
    private void saveMoveReport(List<Map<String, Object>> newParentList, List<String> errorFreezeList, String property) {
        // Used for two lists: parent-id changes give "move" entries, and parent-name changes give
        // "edit" entries on fullname. Both compare the yzj full name with the ERP full name.
        if (Utils.isListEmpty(newParentList)) {
            log.debug("无修改结构的组织");
            return;
        }
        List<SyncReport> reportList = new ArrayList<>(newParentList.size());
        for (Map<String, Object> yzjMap : newParentList) {
            String yzjOrgId = String.valueOf(yzjMap.get("id"));
            Map<String, Object> erpMap = (Map<String, Object>) yzjMap.get(ERP_DATA_MAP);
            SyncReport report = new SyncReport();
            List<SyncReportEntry> entryList = report.getEntryList();
            SyncReportEntry reportEntry = new SyncReportEntry();
            report.setTaskId(taskId);
            String yzjFullname = String.valueOf(yzjMap.get("fullname"));
            // A target full name found in errorFreezeList gives status 3 with note M00073;
            // otherwise the report is set to 0 unless it already holds 3.
            if (errorFreezeList.contains(yzjFullname)) {
                report.setStatus(3);
                String note = OrgMessage.getMessage("M00073");
                reportEntry.setNote(note);
            } else if (3 != report.getStatus()) {
                report.setStatus(0);
            }
            report.setDataType(DifferenceType.ORG.getKey());
            report.setSyncObject(String.valueOf(yzjMap.get("name")));
            report.setYzjDataId(yzjOrgId);
            report.setErpDataId(String.valueOf(erpMap.get("orgId")));
            if ("fullname".equals(property)) {
                reportEntry.setOperation("edit");
            } else {
                reportEntry.setOperation("move");
            }
            reportEntry.setProperty(property);
            reportEntry.setYzjValue(yzjFullname);
            reportEntry.setErpValue(String.valueOf(erpMap.get("fullname")));
            entryList.add(reportEntry);
            reportList.add(report);
        }
        YzjSyncReport.add(reportList);
    }

    /**
     * 生成其他属性修改的差异报告
     *
     * @param newProList 组织数据
     */
    private void saveNewProReport(List<Map<String, Object>> newProList, List<String> errorFreezeList) {
        if (Utils.isListEmpty(newProList)) {
            log.debug("无修改名称的组织");
            return;
        }
        // Entries are grouped by yzj id, so all differing properties of one org end up as entries
        // of a single report, in the order they were queued.
        Map<String, SyncReport> reportMap = new HashMap<>();
        List<SyncReport> reportList = new ArrayList<>(newProList.size());
        for (Map<String, Object> yzjMap : newProList) {
            CompareRule rule = (CompareRule) yzjMap.get("property");
            // Items queued without a rule under "property" are skipped and add no entry.
            if (rule == null) {
                continue;
            }
            String yzjFullname = String.valueOf(yzjMap.get("fullname"));
            String yzjOrgId = String.valueOf(yzjMap.get("id"));
            Map<String, Object> erpMap = (Map<String, Object>) yzjMap.get(ERP_DATA_MAP);
            SyncReport report = reportMap.get(yzjOrgId);
            if (report == null) {
                report = new SyncReport();
                reportMap.put(yzjOrgId, report);
                reportList.add(report);
            }
            List<SyncReportEntry> entryList = report.getEntryList();
            SyncReportEntry reportEntry = new SyncReportEntry();
            report.setTaskId(taskId);
            // Only a "name" entry for an org whose full name is in errorFreezeList sets status 3,
            // with note M00074. Once set, the later "3 !=" check keeps that status for the rest of
            // the report's entries.
            if ("name".equals(rule.getDestFld()) && errorFreezeList.contains(yzjFullname)) {
                report.setStatus(3);
                reportEntry.setNote(OrgMessage.getMessage("M00074"));
            } else if (3 != report.getStatus()) {
                report.setStatus(0);
            }
            report.setDataType(DifferenceType.ORG.getKey());
            // The report names the org by its ERP name; each entry pairs the yzj value of the
            // rule's source field with the ERP value of its destination field.
            report.setSyncObject(String.valueOf(erpMap.get("name")));
            report.setYzjDataId(yzjOrgId);
            report.setErpDataId(String.valueOf(erpMap.get("orgId")));
            reportEntry.setOperation("edit");
            String property = rule.getDestFld();
            reportEntry.setProperty(property);
            reportEntry.setYzjValue(String.valueOf(yzjMap.get(rule.getSrcFld())));
            reportEntry.setErpValue(String.valueOf(erpMap.get(property)));
            entryList.add(reportEntry);
        }

        YzjSyncReport.add(reportList);
    }

    /**
     * 没有停用的组织，打印无停用的组织的日志
     */
    private void writeNoFreezeOrgDebugLog() {
        // Shared by the freeze, unable-to-freeze and unfreeze builders when they get an empty
        // list; it only writes a debug line.
        log.debug("无封存的组织");
    }
}
