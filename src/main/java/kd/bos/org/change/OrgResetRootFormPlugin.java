/*
 * Runs a step-by-step wizard form for an org change record that resets the root organization. The
 * steps are a tips tab, a tab for the new root's number and name, a tab listing views with a sync
 * checkbox each, and a check tab with a progress bar. A new record gets its view rows and event
 * list from view 15's current root; a loaded record rebuilds the view rows and the new-root fields
 * from its saved change-detail rows. The next button validates the number and name before leaving
 * the input tabs, and saving turns view rows into change-detail rows and subscription events into
 * check-report rows. Choosing the check tab starts the progress bar, whose polling reads saved
 * check statuses from the database and uses page-cache keys to move the display through its start,
 * running and finished states.
 */
package kd.bos.org.change;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.utils.BaseUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.utils.CommonUtils;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.TaskStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @Description 重新设置根组织插件
 */
public class OrgResetRootFormPlugin extends AbstractBillPlugIn implements ProgresssListener,
        TabSelectListener, ItemClickListener {

    /**
     * Page-cache key set by startProgress; while it is blank, onProgress shows 0% and the "about
     * to start" text instead of computing progress.
     */
    private static final String CACHEKEY_STARTPROGRESS = "startprogress";
    private static final String FIELD_ISSYN = "issyn";
    private static final String FIELD_SYNVIEW = "synview";
    private static final String FIELD_BIZ = "biz";
    private static final String FIELD_NEWROOTORGNUMBER = "newrootorgnumber";
    private static final String FIELD_NEWROOTORGNAME = "newrootorgname";
    private static final String TAB_KEY = "guidecontent";
    private static final String TAB_PAGE_TIPS = "tabpageap";
    private static final String TAB_PAGE_NEWROOT = "tabpageap1";
    private static final String TAB_PAGE_SYN = "savestep";
    private static final String TAB_PAGE_CHECK = "tabpageap3";
    private static final String BUTTON_NEXT = "btnnext";
    private static final String BUTTON_PREV = "btnprev";
    private static final String BUTTON_CLOSE = "btnclose";
    private static final String BUTTON_EXPORTLIST_EXPT = "exportlist_expt";
    private static final String BUTTON_BACKCHECK = "backcheck";
    private static final String FLEX_CHECKPROGRESS = "flexcheckprogress";
    private static final String FLEX_CHECKRESULT = "flexcheckresult";
    private static final String ENTRY_VIEW = "viewentry";
    private static final String LABEL_SHOWTIPS = "showtips";
    private static final String LABEL_CLOSETIPS = "closetips";
    private static final String HTML_TIPS = "htmltips";
    private static final String CONTROL_PROGRESSBARAP = "progressbarap";
    private static final String ENTRY_CHECKRPT = "checkrptentry";
    private static final String FIELD_EVENT = "event";
    private static final String FIELD_CHECKSTATUS = "checkstatus";
    /**
     * Page-cache key that records whether 100% has already been reached once, so onProgress can
     * show 99% on the first full poll and the finished state on the next one.
     */
    private static final String CACHEKEY_ISFINISHED = "isfinished";

    /**
     * 同步选框不可编辑的视图id
     */
    private static List<Object> viewIds = new ArrayList<>();

    static {
        // Rows whose view pk equals one of these Long values get their sync column disabled in
        // afterBindData through setViewEntryEnable, which compares them with List.contains.
        viewIds.add(Long.valueOf(1L));
        viewIds.add(Long.valueOf(15L));
    }

    /**
     * 基础视图id
     */
    private Set<Object> baseViewIds = new HashSet<>(16);

    /**
     * Lazy load kept per plugin instance: an empty set counts as not yet loaded, so an empty query
     * result is queried again on every call.
     */
    private Set<Object> getBaseViewIds() {
        if (baseViewIds.size() <= 0) {
            baseViewIds = CommonUtils.queryBaseViewIds();
        }
        return baseViewIds;
    }

    /**
     * 视图与根组织的对应关系
     */
    private Map<Object, DynamicObject> viewIdRootOrgObjMap = new HashMap<>(16);

    /**
     * Same lazy pattern as getBaseViewIds, mapping each base view id to that view's current root
     * org object; the first call also loads the base view ids.
     */
    private Map<Object, DynamicObject> getViewIdRootOrgObjMap() {
        if (viewIdRootOrgObjMap.size() <= 0) {
            viewIdRootOrgObjMap = CommonUtils.loadViewIdRootOrgObjMap(getBaseViewIds());
        }
        return viewIdRootOrgObjMap;
    }

    @Override
    public void registerListener(EventObject e) {
        // The click listeners route to beforeClick and click, progress-bar polling goes to
        // onProgress, and tab switches go to tabSelected.
        addClickListeners(BUTTON_NEXT, BUTTON_PREV, LABEL_SHOWTIPS, LABEL_CLOSETIPS,
                BUTTON_EXPORTLIST_EXPT);
        ProgressBar progressbar = this.getControl(CONTROL_PROGRESSBARAP);
        progressbar.addProgressListener(this);
        Tab tab = this.getView().getControl(TAB_KEY);
        tab.addTabSelectListener(this);
        tab.addItemClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 执行中，不允许打开界面
        FormShowParameter fsp = e.getFormShowParameter();
        // Only a BaseShowParameter carries a record pk. A new form finds no record, gets a null
        // result and opens normally.
        if (fsp instanceof BaseShowParameter) {
            BaseShowParameter bsp = (BaseShowParameter)fsp;
            Object pkId = bsp.getPkId();
            DynamicObject object = QueryServiceHelper.queryOne("bos_org_changerecord",
                "executionstatus", new QFilter[] {new QFilter("id", "=", pkId)});
            // The status is read from the database rather than the model, so a record that is
            // running in another session cannot be reopened; only status B blocks it.
            if (object != null && TaskStatus.B.name().equals(object.getString("executionstatus"))) {
                e.setCancel(true);
                e.setCancelMessage(
                    ResManager.loadKDString("正在执行中，请稍等。", "OrgResetRootFormPlugin_9", "bos-org-formplugin",
                        new Object[] {}));
            }

        }
    }

    /**
     * Runs only for a new record. All three steps read the current roots from the database, and
     * initOldOrgValue(false) takes view 15's root from the cached map.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 视图加载
        initViewEntryValue();
        // 可订阅事件
        initEventsValue();
        // 旧根组织的编码名称
        initOldOrgValue(false);
    }

    /**
     * 初始化旧根组织的编码名称字段
     * 
     * @param hasResetRoot 是否已执行重置根，true:数据加载后，false:数据新建时
     */
    private void initOldOrgValue(boolean hasResetRoot) {
        // If no old root is found, the old number and name fields stay as they were.
        DynamicObject oldOrgObj = getOldOrgObj(hasResetRoot);
        if (oldOrgObj == null) {
            return;
        }
        // 组织编码
        this.getModel().setValue("oldorgnumber", oldOrgObj.get("number"));
        // 组织名称
        this.getModel().setValue("oldorgname", oldOrgObj.get("name"));
    }

    /**
     * 获取旧根组织的动态实体对象
     * 
     * @return
     */
    private DynamicObject getOldOrgObj(boolean hasResetRoot) {
        DynamicObject res = null;
        // After a reset, the old root is the org of the first change-detail row that has both an
        // org and a view. Save writes these rows with each view's root at that time, while rows
        // without a view hold the new root.
        if (hasResetRoot) {
            DynamicObjectCollection changeDoc =
                getModel().getDataEntity()
                    .getDynamicObjectCollection("entryentity");
            for (DynamicObject changeObj : changeDoc) {
                // 说明视图id为空为重置根组织时生成的数据
                if (ObjectUtils.isEmpty(changeObj.getDynamicObject("org"))
                    || ObjectUtils.isEmpty(changeObj.getDynamicObject("view"))) {
                    continue;
                }
                res = changeObj.getDynamicObject("org");
                break;
            }
        } else {
            // For a new record, the old root is the current root of view id 15, looked up with a
            // Long key.
            Map<Object, DynamicObject> viewIdRootOrgObjMap = getViewIdRootOrgObjMap();
            res = viewIdRootOrgObjMap.get(15L);
        }
        return res;
    }

    @Override
    public void afterLoadData(EventObject e) {
        // 如果传参状态为view，则界面状态设置为VIEW
        Object status = getView().getFormShowParameter().getCustomParam("status");
        // The "view" custom parameter switches the form to VIEW status before afterBindData and
        // showCheckTab read that status.
        if (!ObjectUtils.isEmpty(status) && "view".equals(status.toString())) {
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }

        // 设置视图的同步选框
        setViewEntryValue();
        // 设置新的根组织默认值
        setNewRootOrgValue();
        // 初始化旧根组织的编码名称字段
        initOldOrgValue(true);
        // The fields written above are programmatic, so the changed flag is cleared to keep the
        // record from counting as modified by the user.
        getModel().setDataChanged(false);
    }

    /**
     * 设置新根组织的默认值，取变更明细中视图为空的行；没有该行时显示重置失败信息
     */
    private void setNewRootOrgValue() {
        DynamicObjectCollection changeDoc =
            getModel().getDataEntity()
                .getDynamicObjectCollection("entryentity");

        // Change-detail rows without a view carry the new root. Only the first such row is used,
        // and if its org is empty both fields are left unchanged.
        Optional<DynamicObject> newRootRow =
            changeDoc.stream()
                .filter(obj -> ObjectUtils.isEmpty(obj.getDynamicObject("view"))).findFirst();
        if (newRootRow.isPresent()) {
            if (newRootRow.get().getDynamicObject("org") == null) {
                return;
            }
            getModel().setValue(FIELD_NEWROOTORGNUMBER, newRootRow.get().getDynamicObject("org").get("number"));
            getModel().setValue(FIELD_NEWROOTORGNAME, newRootRow.get().getDynamicObject("org").get("name"));
        } else {
            // With no view-less row, the failure message goes into both the number and the name
            // field so the user sees it in place of the new root.
            String message = ResManager.loadKDString("重置根组织失败，未生成新根组织。","OrgResetRootFormPlugin_0", "bos-org-formplugin", new Object[] {});
            getModel().setValue(FIELD_NEWROOTORGNUMBER, message);
            getModel().setValue(FIELD_NEWROOTORGNAME, message);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 查看状态时显示检查结果
        setCheckResultVisible(OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus()));
        // 设置指定视图的同步选框不可编辑
        setViewEntryEnable(viewIds);
        // 设置提示信息可见
        setTipsVisible(Boolean.TRUE);
        // 是否显示关闭按钮和导出列表
        getView().setVisible(isShowButtonExportClose(), BUTTON_EXPORTLIST_EXPT, BUTTON_CLOSE);
        // 设置新的根组织编码和名称必录
        setMustInput(Boolean.TRUE, FIELD_NEWROOTORGNUMBER, FIELD_NEWROOTORGNAME);

    }

    /**
     * 设置控件必录
     * 
     * @param value 是否必录，true:必录、false:非必录
     * @param fields 必录字段
     */
    private void setMustInput(Boolean value, String... fields) {
        // Keys whose control is not a FieldEdit are skipped without effect.
        for (String field : fields) {
            Control control = this.getControl(field);
            if (control instanceof FieldEdit) {
                ((FieldEdit)control).setMustInput(value);
            }
        }

    }

    /**
     * 视图到新根组织的映射视图分录。同步及不同步,每次进入都需要重新加载是否同步的信息
     */
    private void setViewEntryValue() {
        DynamicObject changeRecordObj = getModel().getDataEntity();
        DynamicObjectCollection changeEntryDoc =
            changeRecordObj.getDynamicObjectCollection("entryentity");
        Map<Object, String> viewIdSynMap = new HashMap<>(changeEntryDoc.size());
        // Each change row with a view maps that view's pk to "1" when biz is filled (save sets it
        // only for synced views) and to "0" otherwise. If several rows share a view, the last one
        // wins.
        for (DynamicObject changeEntryObj : changeEntryDoc) {
            if (ObjectUtils.isEmpty(changeEntryObj.get("view"))) {
                continue;
            }
            viewIdSynMap.put(changeEntryObj.getDynamicObject("view").getPkValue(),
                ObjectUtils.isEmpty(changeEntryObj.get(FIELD_BIZ)) ? "0" : "1");
        }
        batchCreateViewEntry(viewIdSynMap);

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // 获取按钮标识
        String key = ((Control)evt.getSource()).getKey();
        // Only the next button gets validation that can cancel the click. The other buttons are
        // handled after the click in the click method.
        switch (key) {
            // 下一步（新根组织信息、编码名称设置和检查页签）
            case BUTTON_NEXT:
                switchCurrentTab(evt);
                break;
            case BUTTON_EXPORTLIST_EXPT:
                // Clears the model's changed flag before the export runs.
                getModel().setDataChanged(false);
                break;
            case BUTTON_PREV:
            case LABEL_SHOWTIPS:
            case LABEL_CLOSETIPS:
            default:
                break;
        }
    }

    /**
     * 新根组织信息、编码名称填写、检查页签先校验，未通过校验，不能从当前页签切换到其他页签
     * 
     * @param evt
     */
    private void switchCurrentTab(BeforeClickEvent evt) {
        DynamicObject changeRecordObj = getModel().getDataEntity();
        // Once the record has run, or any status other than A is stored, tab changes are no longer
        // validated.
        if (isExecuted(changeRecordObj)) {
            return;
        }
        Tab tab = this.getView().getControl(TAB_KEY);
        String currentTab = tab.getCurrentTab();
        String checkRes;
        // Leaving the tips tab or the check tab needs no validation. Leaving the new-root tab or
        // the sync tab needs a blank result from checkNewRootNumberName, or the click is cancelled
        // and the message shown as a tip.
        switch (currentTab) {
            // 如果下一步来源是规则标签，不校验
            case TAB_PAGE_TIPS:
                break;
            // 新根组织信息、编码名称设置标签
            case TAB_PAGE_NEWROOT:
                checkRes = checkNewRootNumberName(getModel().getDataEntity());
                if (!StringUtils.isEmpty(checkRes)) {
                    evt.setCancel(true);
                    getView().showTipNotification(checkRes);
                    return;
                }
                break;
            // 视图同步标签
            case TAB_PAGE_SYN:
                checkRes = checkNewRootNumberName(getModel().getDataEntity());
                if (!StringUtils.isEmpty(checkRes)) {
                    evt.setCancel(true);
                    getView().showTipNotification(checkRes);
                    return;
                }
                break;
            // 检查标签
            case TAB_PAGE_CHECK:
            default:
        }
    }

    /**
     * 判断编码名称是否填写
     * 
     * @param obj
     * @return
     */
    private String checkNewRootEmpty(DynamicObject obj) {
        // The name is checked only in its current-locale value, so a name entered only in another
        // language still counts as empty. An empty string return means both fields are filled.
        if (ObjectUtils.isEmpty(obj.get(FIELD_NEWROOTORGNUMBER)) || ObjectUtils.isEmpty(obj.getLocaleString(FIELD_NEWROOTORGNAME).getLocaleValue())) {
            return ResManager.loadKDString("编码或名称为空，请填写。", "OrgResetRootFormPlugin_3",
                "bos-org-formplugin", new Object[] {});
        }
        return "";
    }

    /**
     * 判断编码是否重复，判断编码名称是否合理
     * 
     * @param obj
     * @return
     */
    private String checkNewRootNumberName(DynamicObject obj) {
        // The checks run in order: filled, unique number, number format, name format. The first
        // non-blank message is returned; the last check's result, which may be blank, is returned
        // as it is.
        String checkRes;
        // 判断是否填写
        checkRes = checkNewRootEmpty(obj);
        if (StringUtils.isNotBlank(checkRes)) {
            return checkRes;
        }
        // Any existing bos_org row with the same number rejects the input, whatever view or status
        // that org has.
        boolean exists = QueryServiceHelper.exists("bos_org",
            new QFilter[] {new QFilter("number", "=", obj.get(FIELD_NEWROOTORGNUMBER))});
        if (exists) {
            return ResManager.loadKDString("组织编码已存在，请重新填写。", "OrgResetRootFormPlugin_4",
                "bos-org-formplugin", new Object[] {});
        }
        // 获取各层级分隔符
        OrgSeparation orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
        String longNumberSep = orgSeparation.getLongNumberSep();
        String fullNameSep = orgSeparation.getFullNameSep();
        String newRootOrgNumber = obj.getString(FIELD_NEWROOTORGNUMBER);
        // The number is checked against the configured long-number separator, the character that
        // joins level numbers, so it cannot contain that separator.
        checkRes = OrgViewUtils.isOrgNumberValid(newRootOrgNumber, longNumberSep);
        if (StringUtils.isNotBlank(checkRes)) {
            return checkRes;
        }

        // 判断组织名称是否合理
        Map<String, String> enableLangMap = BaseUtils.getEnableLangMap();
        Lang currentLang = RequestContext.get().getLang();
        ILocaleString nameLocaleString = obj.getLocaleString(FIELD_NEWROOTORGNAME);
        // The name is checked in every enabled language against the full-name separator, with the
        // current language passed along for message context.
        checkRes = OrgViewUtils.isOrgNameValid(nameLocaleString, fullNameSep, enableLangMap, currentLang);
        return checkRes;
    }

    @Override
    public void click(EventObject evt) {
        // 获取按钮标识
        String key = ((Control)evt.getSource()).getKey();
        // Reacts after the click: the previous button shows next and hides close and export, and
        // the two tip labels expand or collapse the tips.
        switch (key) {
            // 往回（提示标签）
            case BUTTON_PREV:
                setVisibleMutual(BUTTON_NEXT, BUTTON_CLOSE, BUTTON_EXPORTLIST_EXPT);
                break;
            // 展开提示信息
            case LABEL_SHOWTIPS:
                setTipsVisible(Boolean.TRUE);
                break;
            // 合并提示信息
            case LABEL_CLOSETIPS:
                setTipsVisible(Boolean.FALSE);
                break;
            case BUTTON_NEXT:
            case BUTTON_BACKCHECK:
            default:
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Only entering the check tab triggers work; the other tabs are handled when leaving them
        // in switchCurrentTab.
        switch (tabKey) {
            // 检查
            case TAB_PAGE_CHECK:
                showCheckTab();
                break;
            case TAB_PAGE_TIPS:
            case TAB_PAGE_NEWROOT:
            case TAB_PAGE_SYN:
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate formOperate = (AbstractOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // On save, each view row becomes a change-detail row and each subscription event becomes a
        // check-report row. The rows are added to the existing entries, not swapped in for them.
        if ("save".equals(operateKey)) {
            // 生成变更明细数据
            // 加载所有视图与根组织的对应关系
            Set<Object> baseViewIds = CommonUtils.queryBaseViewIds();
            Map<Object, DynamicObject> viewIdRootOrgObjMap =
                CommonUtils.loadViewIdRootOrgObjMap(baseViewIds);
            DynamicObjectCollection synViewDoc =
                getModel().getDataEntity().getDynamicObjectCollection(ENTRY_VIEW);
            DynamicObjectCollection changeDetailDoc =
                getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            DynamicObjectType changeDetailType = changeDetailDoc.getDynamicObjectType();
            for (DynamicObject synViewObj : synViewDoc) {
                DynamicObject newChangeDetailObj = new DynamicObject(changeDetailType);
                DynamicObject viewObj = synViewObj.getDynamicObject(FIELD_SYNVIEW);
                newChangeDetailObj.set("view", viewObj);
                // 设置为该视图当前的根组织
                newChangeDetailObj.set("org", viewIdRootOrgObjMap.get(viewObj.getPkValue()));
                // biz gets the view's tree type only when the sync box is checked and the view has
                // a root. A filled biz is what setViewEntryValue later reads back as "1".
                if (synViewObj.getBoolean(FIELD_ISSYN)
                    && viewIdRootOrgObjMap.get(synViewObj.getDynamicObject(FIELD_SYNVIEW)
                        .getPkValue()) != null) {
                    newChangeDetailObj.set(FIELD_BIZ, viewObj.getDynamicObject("treetypeid"));
                }
                changeDetailDoc.add(newChangeDetailObj);
            }

            // 加载可订阅事件
            Map<Object, DynamicObject> eventsMap = CommonUtils.loadSubscriptionEvents("bos_org",
                OrgChangeType.RESETROOT.getChangeType());
            // With no events, no check-report rows are written, so calProgress treats the check as
            // complete at once.
            if (eventsMap.size() <= 0) {
                return;
            }
            // 生成检查事件分录数据
            DynamicObjectCollection checkDoc =
                getModel().getDataEntity().getDynamicObjectCollection(ENTRY_CHECKRPT);
            DynamicObjectType checkType = checkDoc.getDynamicObjectType();
            Iterator<Map.Entry<Object, DynamicObject>> iterator = eventsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, DynamicObject> next = iterator.next();
                DynamicObject checkObj = new DynamicObject(checkType);
                checkObj.set(FIELD_EVENT, next.getValue());
                checkDoc.add(checkObj);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {

        }
    }

    @Override
    public void onProgress(ProgressEvent event) {
        // 首次进度显示
        String startProgress = getPageCache().get(CACHEKEY_STARTPROGRESS);
        // Polls that arrive before startProgress has set the cache key show 0% with the start
        // text.
        if (StringUtils.isBlank(startProgress)) {
            event.setProgress(0);
            event.setText(ResManager.loadKDString("即将开始进行数据检查。", "OrgResetRootFormPlugin_6",
                "bos-org-formplugin", new Object[] {}));
            return;
        }
        // 进度显示
        String text = ResManager.loadKDString("正在进行数据检查。", "OrgResetRootFormPlugin_7", "bos-org-formplugin",
            new Object[] {});
        int progress = calProgress();
        // 进度最小显示为1
        progress = (progress <= 0) ? 1 : progress;
        // 首次达到100%时先显示99%，下一次再显示完成
        if (progress >= 100) {
            boolean finished = isFinished();
            setFinished(true);
            if (!finished) {
                event.setProgress(99);
                event.setText(text);
                return;
            }
        }
        if (progress >= 100) {
            progress = 100;
            text = ResManager
                .loadKDString("完成。", "OrgResetRootFormPlugin_8", "bos-org-formplugin", new Object[] {});
        }
        event.setProgress(progress);
        event.setText(text);
        if (progress >= 100) {
            // On completion, the results panel and export button are shown and the status becomes
            // VIEW before refresh. afterBindData shows the check results only in VIEW status, so
            // they stay visible.
            setCheckResultVisible(true);
            // 显示导出列表
            getView().setVisible(true, BUTTON_EXPORTLIST_EXPT);
            // 设置显示状态为VIEW
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 计算进度
     * 
     * @return 进度百分比
     */
    private int calProgress() {
        // The cache key "progress" holds the last value returned, so the bar never goes backward
        // between polls; it starts at 0 when absent.
        int oldProgress = getPageCache().get("progress") != null
            ? Integer.parseInt(getPageCache().get("progress")) : 0;
        // The check statuses are written elsewhere, so the record is reloaded from the database on
        // every poll. A missing record or an empty check report counts as 100%.
        DynamicObject changeRecordObj = BusinessDataServiceHelper.loadSingle(
            getModel().getDataEntity().getPkValue(), "bos_org_changerecord", "checkrptentry,checkstatus");
        if (changeRecordObj == null) {
            return 100;
        }
        DynamicObjectCollection checkRptEntry =
            changeRecordObj.getDynamicObjectCollection(ENTRY_CHECKRPT);
        if (CollectionUtils.isEmpty(checkRptEntry)) {
            return 100;
        }
        // 已检查事件数量
        int count = 0;
        // A row counts as checked once its checkstatus is non-blank, whatever its value.
        for (DynamicObject entry : checkRptEntry) {
            if (!StringUtils.isBlank(entry.getString(FIELD_CHECKSTATUS))) {
                count++;
            }
        }
        // 显示进度信息
        Label currRow = this.getControl("currentrow");
        Label totalRow = this.getControl("totalrow");
        currRow.setText(count + "");
        totalRow.setText(checkRptEntry.size() + "");
        // 计算实际进度
        if (count == checkRptEntry.size()) {
            return 100;
        }
        // realProgress is count/size floored to three decimals times 100, and maxProgress is one
        // below the next step. Example with 4 events and 1 checked: real = 0.250*100 = 25 and max
        // = 0.500*100 - 1 = 49.
        int realProgress = new BigDecimal(count).divide(new BigDecimal(checkRptEntry.size()), 3, BigDecimal.ROUND_FLOOR)
            .multiply(new BigDecimal(100)).intValue();
        int maxProgress = new BigDecimal(count + 1).divide(new BigDecimal(checkRptEntry.size()), 3, BigDecimal.ROUND_FLOOR)
            .multiply(new BigDecimal(100)).intValue() - 1;
        int progress;
        // When the real value has not passed the last shown value, the bar creeps up by one,
        // capped at maxProgress. Example: with an old value of 30 and real 25, it shows 31; with
        // an old value of 49, it stays at 49.
        if (realProgress <= oldProgress) {
            progress = oldProgress + 1 < maxProgress ? oldProgress + 1 : maxProgress;
        } else {
            progress = realProgress;
        }
        getPageCache().put("progress", String.valueOf(progress));
        return progress;
    }

    /**
     * 设置检测结果的显示或隐藏
     * 
     * @param isShow
     */
    private void setCheckResultVisible(Boolean isShow) {
        // The result panel and the progress panel are always shown opposite to each other.
        this.getView().setVisible(isShow, FLEX_CHECKRESULT);
        this.getView().setVisible(!isShow, FLEX_CHECKPROGRESS);
    }

    /**
     * 进入检查视图
     */
    private void showCheckTab() {
        // Executed means the stored execution status is not A. needExecute is true when the events
        // text set by initEventsValue is filled.
        boolean executed = isExecuted(getModel().getDataEntity());// 执行状态
        boolean needExecute = needExecute();// 是否需要执行
        // 返回按钮只有查看状态时才可用
        getView().setEnable(OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus()),
            BUTTON_PREV);
        // 设置下一步和关闭按钮显隐
        setVisibleMutualRe(BUTTON_NEXT, BUTTON_CLOSE);
        // 查看状态时显示导出按钮
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            getView().setVisible(true, BUTTON_EXPORTLIST_EXPT);
        }
        // 如果未执行, 且需要执行
        if (!executed && needExecute) {
            startProgress();
        }
        // 如果未执行, 且不需要执行
        if (!executed && !needExecute) {
            getView().showMessage(ResManager.loadKDString("没有检查项。", "OrgResetRootFormPlugin_5",
                "bos-org-formplugin", new Object[] {}));
            // 显示检查结果
            setCheckResultVisible(Boolean.TRUE);
        }
    }

    /**
     * 互斥设置按钮显隐
     * 
     * @param visibleKey
     * @param notVisibleKey
     */
    private void setVisibleMutual(String visibleKey, String... notVisibleKey) {
        getView().setVisible(Boolean.TRUE, visibleKey);
        getView().setVisible(Boolean.FALSE, notVisibleKey);
    }

    /**
     * Arguments are in the opposite order to setVisibleMutual: the first key is hidden and the
     * rest are shown.
     */
    private void setVisibleMutualRe(String notVisibleKey, String... visibleKey) {
        getView().setVisible(Boolean.FALSE, notVisibleKey);
        getView().setVisible(Boolean.TRUE, visibleKey);
    }

    /**
     * 是否需要执行
     * 
     * @return true:需要执行、false:不需要执行
     */
    private boolean needExecute() {
        // The "events" field holds the joined event names, so it is empty when no subscription
        // event has a name.
        return !ObjectUtils.isEmpty(getModel().getValue("events"));
    }

    /**
     * 单据是否已执行完成
     * 
     * @param object 单据对象
     * @return true:已执行完毕、false:没有执行完毕
     */
    private Boolean isExecuted(DynamicObject object) {
        // 从数据库中拿
        if (object.getDataEntityState().getFromDatabase()) {
            // For an entity loaded from the database, the in-memory status is used: only A means
            // not executed, and any other value, including empty, means executed.
            if (TaskStatus.A.name().equals(object.getString("executionstatus"))) {
                return Boolean.FALSE;
            } else
                return Boolean.TRUE;
        }
        // 没有id的单据视为未执行
        if (object.getLong("id") == 0) {
            // A record with id 0 has never been saved, so it counts as not executed without a
            // query.
            return Boolean.FALSE;
        }
        // 从数据库中查询执行状态
        DynamicObject changeRecordObjFromDB =
            QueryServiceHelper.queryOne(object.getDynamicObjectType().getName(), "executionstatus",
                new QFilter[] {new QFilter("id", "=", object.getPkValue())});
        // For an in-memory record that has an id, the status is read again from the database by
        // entity name and pk, with the same rule that only A means not executed.
        if (TaskStatus.A.name()
            .equals(changeRecordObjFromDB.getString("executionstatus"))) {
            return Boolean.FALSE;
        } else
            return Boolean.TRUE;
    }

    /**
     * 加载可订阅事件，并设置到控件
     */
    private void initEventsValue() {
        Map<Object, DynamicObject> events =
            CommonUtils.loadSubscriptionEvents("bos_org", OrgChangeType.RESETROOT.getChangeType());
        // With no events, the field keeps its prior value, which leaves needExecute false for a
        // new record.
        if (events == null || events.size() == 0) {
            return;
        }
        // Names are joined with the platform line separator, one event per line; entries that are
        // null or have no name object are skipped.
        String separator = System.getProperty("line.separator");
        StringJoiner sj = new StringJoiner(separator);
        Iterator<Map.Entry<Object, DynamicObject>> iterator = events.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> next = iterator.next();
            DynamicObject subscriptionObj = next.getValue();
            if (subscriptionObj != null && null != subscriptionObj.getLocaleString("name")) {
                sj.add(subscriptionObj.getLocaleString("name").getLocaleValue());
            }
        }
        this.getModel().setValue("events", sj.toString());
    }

    /**
     * 启动进度条，并记录已开始检查
     */
    private void startProgress() {
        ProgressBar progress = this.getControl(CONTROL_PROGRESSBARAP);
        // Starting the bar begins the onProgress polling, and the cache flag switches onProgress
        // from the start text to computed progress.
        progress.start();
        getPageCache().put(CACHEKEY_STARTPROGRESS, "true");
    }

    /**
     * 将指定视图所在行的同步列设置为不可编辑
     * 
     * @param ids 视图ID
     */
    private void setViewEntryEnable(List<Object> ids) {
        CardEntry cardEntry = this.getView().getControl(ENTRY_VIEW);
        List<FieldEdit> fieldEdits = cardEntry.getFieldEdits();

        DynamicObjectCollection viewDoc =
            getModel().getDataEntity()
                .getDynamicObjectCollection(ENTRY_VIEW);
        // Index i of the data row is passed to setEnable as the row index, so the card-entry rows
        // are assumed to follow the data collection's order.
        for (int i = 0; i < viewDoc.size(); i++) {
            DynamicObject viewEntry = viewDoc.get(i);
            DynamicObject viewObj = viewEntry.getDynamicObject(FIELD_SYNVIEW);
            // 如果视图id包含在ids中，则视图行同步列设置为不可编辑
            if (ids.contains(viewObj.getPkValue())) {
                for (FieldEdit fieldEdit : fieldEdits) {
                    if (FIELD_ISSYN.equalsIgnoreCase(fieldEdit.getFieldKey())) {
                        // Only the issyn field edit is disabled for that row; other fields in the
                        // row stay as they were.
                        fieldEdit.setEnable("", false, i);
                    }
                }
            }
        }
    }

    /**
     * 根据参数设置提示信息显隐
     * 
     * @param isShow
     */
    public void setTipsVisible(Boolean isShow) {
        // The HTML tips and the collapse label are shown together, with the expand label in the
        // opposite state.
        this.getView().setVisible(isShow, HTML_TIPS, LABEL_CLOSETIPS);
        this.getView().setVisible(!isShow, LABEL_SHOWTIPS);
    }

    /**
     * 初始化视图整表
     */
    private void initViewEntryValue() {
        // 加载所有视图与根组织的对应关系
        Set<Object> showViewIds = CommonUtils.queryBaseViewIds();
        // Roots are read fresh here, not through the cached getters, because this fills a new
        // record's view list.
        Map<Object, DynamicObject> viewIdRootOrgObjMap =
            CommonUtils.loadViewIdRootOrgObjMap(showViewIds);
        // 获取视图15的根组织
        DynamicObject orgUnitRootObj = viewIdRootOrgObjMap.get(15L);
        // 加载结构项中的视图
        Set<Object> rootOrgViewIds = getOrgViewIds(orgUnitRootObj);
        Map<Object, String> viewIdSynMap = new HashMap<>(showViewIds.size());
        for (Object viewId : showViewIds) {
            // Only views whose current root equals view 15's root are offered; when view 15 has no
            // root, the global root organization is compared instead, as in getOrgViewIds.
            if (viewIdRootOrgObjMap.get(viewId) == null
                || !viewIdRootOrgObjMap.get(viewId).getPkValue().equals(orgUnitRootObj == null
                    ? Long.valueOf(OrgUnitServiceHelper.getRootOrgId()) : orgUnitRootObj.getPkValue())) {
                continue;
            }
            // A kept view is marked synced ("1") when the structure of view 15's root includes it;
            // otherwise it is "0". Views with a different root get no row at all.
            if (rootOrgViewIds.contains(viewId)) {
                viewIdSynMap.put(viewId, "1");
            } else {
                viewIdSynMap.put(viewId, "0");
            }
        }
        batchCreateViewEntry(viewIdSynMap);
    }

    /**
     * 填充视图整表数据
     * 
     * @param viewIdSynMap
     */
    private void batchCreateViewEntry(Map<Object, String> viewIdSynMap) {
        // Ids are sorted by their numeric value. Example: keys 15, 1 and 3 become rows for views
        // 1, 3 and 15 in that order.
        List<Object> sortedViewIds = viewIdSynMap.keySet().stream()
            .sorted(Comparator.comparing(k1 -> Long.valueOf(k1.toString())))
            .collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(FIELD_SYNVIEW);
        vs.addField(FIELD_ISSYN);
        // Each row sets the view by its Long pk and issyn by the "1"/"0" string from the map.
        // updateView then pushes the new rows to the client.
        sortedViewIds.forEach(id -> vs.addRow(new Object[] {Long.valueOf(id.toString()), viewIdSynMap.get(id)}));
        model.batchCreateNewEntryRow(ENTRY_VIEW, vs);
        model.endInit();
        this.getView().updateView(ENTRY_VIEW);
    }

    /**
     * 加载指定组织结构中的视图
     * 
     * @param orgObj 组织结构动态对象
     * @return 结构中的视图
     */
    private Set<Object> getOrgViewIds(DynamicObject orgObj) {
        // With a null org, the global root org is loaded instead, which matches the fallback
        // comparison in initViewEntryValue.
        if (orgObj == null) {
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            orgObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(rootOrgId), "bos_org");
        }
        // 加载结构项中的视图
        Set<Object> rootViewIds = new HashSet<>();
        // Collects the pk of each structure row's view, skipping rows that have no view.
        // Duplicates collapse in the set.
        for (DynamicObject structureObj : orgObj.getDynamicObjectCollection("structure")) {
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            if (viewObj != null) {
                rootViewIds.add(viewObj.getPkValue());
            }
        }
        return rootViewIds;
    }

    /**
     * 是否显示关闭按钮和导出列表
     * 
     * @return true 显示 false：不显示
     */
    private Boolean isShowButtonExportClose() {
        // 查看变更记录时
        boolean isViewStatus = OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus());
        // 检查标签
        Tab tab = this.getControl(TAB_KEY);
        // Both buttons show only in VIEW status with the check tab current, so afterBindData hides
        // them in edit mode and on other tabs.
        String currentTab = tab.getCurrentTab();
        boolean isPageCheck = TAB_PAGE_CHECK.equals(currentTab);
        return isViewStatus && isPageCheck;
    }

    private boolean isFinished() {
        // A missing or blank value counts as not finished. Any other string goes through
        // Boolean.parseBoolean, so only "true" in any letter case means finished.
        String finished = getPageCache().get(CACHEKEY_ISFINISHED);
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        // Stored as the string "true" or "false" in the page cache so it lasts between progress
        // polls.
        getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }
}
