/*
 * Lets the user switch the system from single-organization mode to multi-organization mode.
 * initialize reads the current mode and keeps the enable checkbox and the save button active only
 * in mode 1. afterCreateNewData fills the description fields for mode 3. Clicking save checks the
 * checkbox and the PRO_MAS license group, then asks for confirmation. The COMFIRM callback writes
 * mode 3 to the system parameters and a log entry, then opens a second box whose RELOGIN callback
 * logs the user out; callback ids must match the listeners created in itemClick and
 * confirmCallBack.
 */
package kd.bos.org;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 启用多组织编辑插件
 */
public class EnableMultiOrgEditPlugin extends AbstractFormPlugin {

    /**
     * Icon set by initialDesription for mode 1; ICON_GROUP below is used for mode 3.
     */
    private static final String ICON_SINGLE = "/images/pc/other/danzuzhi.png";
    private static final String ICON_GROUP = "/images/pc/other/duozuzhijituan.png";
    /**
     * Checkbox the user must tick; its model value gates the save click, and initialize disables
     * it outside mode 1.
     */
    private static final String KEY_ENABLEMULTORG = "enablemultorg";
    /**
     * Toolbar item handled in itemClick; hidden outside mode 1, so a system already in another
     * mode cannot run the flow again.
     */
    private static final String KEY_SAVE = "btsave";
    // 多组织许可分组
    private static final String KEY_PRO_MAS = "PRO_MAS";
    /**
     * Business app id passed to writeLog for both the enable entry and the logout entry.
     */
    private static final String BASE_APPID = "83bfebc8000037ac";
    private static final String BOS_ENABLE_MULTORG_ENTITY = "bos_enablemultorg";
    /**
     * Callback id of the Yes/No confirmation; the case label in confirmCallBack must use this same
     * constant.
     */
    private static final String COMFIRM = "comfirm";
    /**
     * Callback id of the OK box shown after the save; that case logs out without checking the
     * result.
     */
    private static final String RELOGIN = "relogin";
    private static final char MARK_NEW_LINE = '\n';

    /**
     * 插件组件初始化事件
     */
    @Override
    public void initialize() {

        // Registers the toolbar so itemClick receives the save button click.
        this.addItemClickListeners("toolbarap");

        // Only mode 1 counts as single-organization; in any other mode the checkbox is locked and
        // the save button hidden, leaving the form view-only.
        boolean isSingleOrg = this.isSingleOrg();
        getView().setEnable(isSingleOrg, new String[]{KEY_ENABLEMULTORG});
        getView().setVisible(isSingleOrg, new String[]{KEY_SAVE});
    }

    /**
     * 提示框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {

        super.confirmCallBack(mbce);

        String callBackId = mbce.getCallBackId();
        // The numeric result is compared with MessageBoxResult values; only Yes triggers the save.
        int result = mbce.getResult().getValue();

        switch (callBackId) {
            case COMFIRM:
                if (result == MessageBoxResult.Yes.getValue()) {
                    // The parameter is written first, so the log entry and the relogin prompt
                    // follow only if the save returns without throwing.
                    this.saveOrgManageMode(3);
                    // 写入启用多组织的操作日志
                    this.writeLog(
                            ResManager.loadKDString("启用多组织", "EnableMultiOrgEditPlugin_0", "bos-org-formplugin",
                                    new Object[]{}),
                            ResManager.loadKDString("成功启用多组织。", "EnableMultiOrgEditPlugin_1",
                                    "bos-org-formplugin",
                                    new Object[]{}),
                            BOS_ENABLE_MULTORG_ENTITY, BASE_APPID);

                    // OK-only box; closing it comes back under RELOGIN and runs the logout.
                    getView().showConfirm(ResManager.loadKDString("启用多组织需要重新登录才能生效。",
                                    "EnableMultiOrgEditPlugin_2", "bos-org-formplugin", new Object[]{}), MessageBoxOptions.OK,
                            new ConfirmCallBackListener(RELOGIN, this));
                }
                break;
            case RELOGIN:
                // 登出并跳转登录页面
                this.loginout();
                break;
            default:
                break;
        }
    }

    /**
     * Always builds the texts for mode 3, the target of this form, whatever the current mode is.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化显示说明
        this.initialDesription(3);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        if (KEY_SAVE.equals(opkey)) {
            // 判断当前是否启用多组织
            boolean isEnableMultOrg = (boolean) this.getModel().getValue(KEY_ENABLEMULTORG);
            if (!isEnableMultOrg) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "请先启用多组织，再点击完成操作。", "EnableMultiOrgEditPlugin_3", "bos-org-formplugin",
                        new Object[]{}));
                return;
            }
            // 判断是否有多组织license
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(KEY_PRO_MAS);
            if (!checkResult.getHasLicense()) {
                this.getView().showErrorNotification(checkResult.getMsg());
                return;
            }
            // Two-line warning, first that the change cannot be undone, then the question; the
            // answer returns through confirmCallBack under COMFIRM.
            StringBuilder warn = new StringBuilder();
            warn.append(ResManager.loadKDString(
                    "启用多组织后，不能返回单体组织模式。", "EnableMultiOrgEditPlugin_4", "bos-org-formplugin",
                    new Object[]{}));
            warn.append(System.lineSeparator());
            warn.append(ResManager.loadKDString("确认启用多组织吗？", "EnableMultiOrgEditPlugin_5",
                    "bos-org-formplugin",
                    new Object[]{}));
            this.getView().showConfirm(warn.toString(), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(COMFIRM, this));
        }
    }

    /**
     * Builds the title, description and attention texts and the icon for a mode and writes them
     * into the model. Mode 1 fills the title and one description line with the single icon; mode 3
     * fills four description lines and a four-item attention list with the group icon. Any other
     * mode leaves only the title prefix, empty texts and an empty icon URL.
     */
    private void initialDesription(int orgManageMode) {
        IDataModel model = this.getModel();
        StringBuilder descTitle = new StringBuilder(
                ResManager.loadKDString("应用特点：", "EnableMultiOrgEditPlugin_6", "bos-org-formplugin",
                        new Object[]{}));
        StringBuilder describe = new StringBuilder();
        StringBuilder attention = new StringBuilder();
        String iconUrl = "";
        switch (orgManageMode) {
            case 1:
                iconUrl = ICON_SINGLE;
                descTitle.append(ResManager.loadKDString("单体法人的独立运营", "EnableMultiOrgEditPlugin_7",
                        "bos-org-formplugin", new Object[]{}));
                describe.append(ResManager.loadKDString("中小型法人企业", "EnableMultiOrgEditPlugin_8",
                        "bos-org-formplugin",
                        new Object[]{}));
                break;
            case 3:
                iconUrl = ICON_GROUP;
                descTitle.append(ResManager.loadKDString("着重协作与分工的运营管控",
                        "EnableMultiOrgEditPlugin_9", "bos-org-formplugin", new Object[]{}));
                describe.append(ResManager.loadKDString("单法人多事业部独立核算的企业", "EnableMultiOrgEditPlugin_10",
                        "bos-org-formplugin", new Object[]{}));
                // Lines are joined with the platform line separator, so the text fields show one
                // item per line.
                describe.append(System.lineSeparator());
                describe.append(ResManager.loadKDString("单法人多工厂独立核算的企业", "EnableMultiOrgEditPlugin_11",
                        "bos-org-formplugin", new Object[]{}));
                describe.append(System.lineSeparator());
                describe.append(ResManager.loadKDString("单法人跨地域经营设立分支机构独立核算的企业",
                        "EnableMultiOrgEditPlugin_12", "bos-org-formplugin", new Object[]{}));
                describe.append(System.lineSeparator());
                describe.append(ResManager.loadKDString("单法人多门店独立核算的企业", "EnableMultiOrgEditPlugin_13",
                        "bos-org-formplugin", new Object[]{}));
                attention.append(ResManager.loadKDString("注意事项：", "EnableMultiOrgEditPlugin_14",
                        "bos-org-formplugin",
                        new Object[]{}));
                attention.append(System.lineSeparator());
                attention.append(ResManager.loadKDString("1、启用多组织前需要先备份数据；", "EnableMultiOrgEditPlugin_15",
                        "bos-org-formplugin", new Object[]{}));
                attention.append(System.lineSeparator());
                attention.append(ResManager.loadKDString(
                        "2、未购买多组织许可特性不要启用多组织，否则导入许可后数据中心无法登录使用；",
                        "EnableMultiOrgEditPlugin_16", "bos-org-formplugin", new Object[]{}));
                attention.append(System.lineSeparator());
                attention.append(ResManager.loadKDString("3、启用多组织后不能返回单体组织模式；",
                        "EnableMultiOrgEditPlugin_17", "bos-org-formplugin", new Object[]{}));
                attention.append(System.lineSeparator());
                attention.append(ResManager.loadKDString("4、启用多组织需要重新登录才生效。",
                        "EnableMultiOrgEditPlugin_18", "bos-org-formplugin", new Object[]{}));
                break;
            default:
                break;
        }
        // All three fields are set even when a text is empty, so earlier text is always
        // overwritten.
        model.setValue("descriptiontitle", descTitle.toString());
        model.setValue("description", describe.toString());
        model.setValue("attention", attention.toString());
        Image icon = this.getControl("icon");
        // The icon control may be absent from the layout; the URL is set only when it exists.
        if (icon != null) {
            icon.setUrl(iconUrl);
        }
    }

    /**
     * 更改当前组织模式
     *
     * @param orgManageMode -组织模式
     */
    private void saveOrgManageMode(int orgManageMode) {
        // Two entries: the mode as a string, and the list of organization types to show.
        Map<String, Object> paramMap = new HashMap<>(2);

        // 保存组织模式
        paramMap.put("orgmanagemode", Integer.toString(orgManageMode));
        // 保存显示类型 默认四个组织都显示
        paramMap.put("showcontent", "1,2,3,4");
        // 参数保存在参数根组织下
        SystemParamServiceHelper.saveAppParameter("15",
                ((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class))
                        .getParamRootOrgId(),
                0L, null, paramMap);
    }

    /**
     * 写日志
     *
     * @param opName 操作名称
     * @param opDesc 操作描述
     */
    private void writeLog(String opName, String opDesc, String bizObjId, String bizAppid) {

        // Fills the entry from the current request context (user, organization, client type and
        // login IP) and stamps it with the current time.
        AppLogInfo appLogInfo = new AppLogInfo();

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setBizObjID(bizObjId);
        appLogInfo.setBizAppID(bizAppid);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());

        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * 登出方法
     */
    private void loginout() {
        // Adds a client action that opens the logout URL, then records the logout as a log entry
        // against bos_user.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);

        Map<String, String> mpURL = new HashMap<>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);

        // 写入登出的操作日志
        this.writeLog(
                ResManager.loadKDString("退出", "EnableMultiOrgEditPlugin_19", "bos-org-formplugin", new Object[]{}),
                ResManager.loadKDString("退出成功", "EnableMultiOrgEditPlugin_20", "bos-org-formplugin",
                        new Object[]{}),
                "bos_user", BASE_APPID);
    }

    private boolean isSingleOrg() {
        // Current mode from the organization service; only the value 1 is treated as single.
        int orgmanageMode = OrgUnitServiceHelper.getOrgmanageMode();
        return 1 == orgmanageMode;
    }

}
