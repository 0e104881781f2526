/*
 * Checks whether one more corporate organization (pattern type 1) stays within the licensed
 * quantity from the license service, by counting such organizations in the database.
 */
package kd.bos.org.service.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 组织参数校验
 */
public class OrgParamValidator {

    /**
     * 企业组织数量许可分组
     */
    private static final String LICENSE_CORPORATE_ORG = "CORPORATE_ORG";

    private OrgParamValidator() {
    }

    /**
     * 再增加一个企业组织（组织形态类型为1）是否仍在许可数量内
     *
     * @param param 组织参数，有ID时不计该组织
     * @return 在许可数量内返回true
     */
    public static boolean checkCorporateLimitCountOfGalaxy(OrgParam param) {
        int limitCount = LicenseServiceHelper.getLicenseQuantity(LICENSE_CORPORATE_ORG);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("orgpattern.patterntype", "=", "1"));
        Long orgId = param.getId();
        // When an id is set, that organization is left out of the count, so saving an existing one
        // is not counted against itself; null or 0 means a new one.
        if (orgId != null && orgId != 0L) {
            filters.add(new QFilter("id", "!=", orgId));
        }
        int corporateCount = QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0])).size();
        // The comparison is strictly less than: with a limit of 5 and 4 other corporate
        // organizations, 4 < 5 allows one more, but 5 other organizations would not.
        return corporateCount < limitCount;
    }
}
