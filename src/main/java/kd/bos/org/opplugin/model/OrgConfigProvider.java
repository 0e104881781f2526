/*
 * Thin wrapper over platform service helpers for the license, org management mode, OrgSeparation
 * and YzjConfig settings. Nothing is cached, so each call asks the helper again.
 */
package kd.bos.org.opplugin.model;

import kd.bos.org.model.OrgSeparation;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 组织操作用到的系统配置：版本、许可、组织管理模式、分隔符、云之家配置
 */
public class OrgConfigProvider {

    /**
     * 旗舰版许可分组
     */
    private static final String LICENSE_ULTIMATE = "ULTIMATE";

    /**
     * 企业组织数量许可分组
     */
    private static final String LICENSE_CORPORATE_ORG = "CORPORATE_ORG";

    public boolean isGalaxyUltimate() {
        // True when the ULTIMATE license group reports a license.
        return LicenseServiceHelper.checkPerformGroup(LICENSE_ULTIMATE).getHasLicense();
    }

    /**
     * 许可的企业组织数量上限
     */
    public Integer getCorporateLimitCountOfGalaxy() {
        // Returns the quantity of the CORPORATE_ORG license group as an Integer.
        return Integer.valueOf(LicenseServiceHelper.getLicenseQuantity(LICENSE_CORPORATE_ORG));
    }

    public int getOrgManageMode() {
        return OrgUnitServiceHelper.getOrgmanageMode();
    }

    public OrgSeparation getOrgSeparation() {
        return OrgUnitServiceHelper.getOrgSeparation();
    }

    public YzjConfig getYzjConfig() {
        return YzjConfigServiceHelper.getConfig();
    }
}
