/*
 * Guards the 1000-character limit on structure long numbers and full names in two ways.
 * validateSubStructureField works through an OrgOpContext. For each entity not yet in error and
 * each of its views whose long number changed, it loads the descendant rows by the old long-number
 * prefix. It checks their lengths once that prefix is replaced and reports through the context's
 * handler. validateStructureField needs no context and counts existing over-long rows with direct
 * SQL.
 */
package kd.bos.org.opplugin.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织结构长编码、全称的字段长度校验
 */
public class OrgFieldLengthValidator {

    /**
     * 长编码、全称的字段长度
     */
    public static final int MAX_LENGTH = 1000;

    /**
     * Stays null with the no-argument constructor; validateSubStructureField reads it, so use the
     * other constructor for that method.
     */
    private OrgOpContext orgOpContext;

    public OrgFieldLengthValidator() {
    }

    public OrgFieldLengthValidator(OrgOpContext orgOpContext) {
        this.orgOpContext = orgOpContext;
    }

    /**
     * 编码、名称或上级变更后，下级组织的长编码、全称不能超出字段长度
     */
    public void validateSubStructureField() {
        for (Map.Entry<Long, ExtendedDataEntity> entry : this.orgOpContext.getDataEntityMap().entrySet()) {
            // Entities that already failed another check are skipped.
            if (this.orgOpContext.getErrorIds().contains(entry.getKey())) {
                continue;
            }
            for (DynamicObject structureObj : entry.getValue().getDataEntity().getDynamicObjectCollection("structure")) {
                long viewId = structureObj.getLong("view");
                OrgChangeData longNumberChange =
                    this.orgOpContext.getChangeDataProvider().getStructureProperty(entry.getKey(), viewId, "longnumber");
                // Without a recorded long-number change, or with no old value to rewrite, no
                // descendant is checked for this view.
                if (longNumberChange == null || longNumberChange.getOldValue() == null) {
                    continue;
                }
                if (!validateSubStructure(entry.getValue(), structureObj, longNumberChange)) {
                    // After the first error for an entity its remaining views are skipped, so this
                    // method reports at most one such message per entity.
                    break;
                }
            }
        }
    }

    /**
     * 下级结构的长编码、全称换上本组织新的前缀后的长度
     *
     * @return 没有超长时为true
     */
    private boolean validateSubStructure(ExtendedDataEntity dataEntity, DynamicObject structureObj,
        OrgChangeData longNumberChange) {
        String oldLongNumber = (String) longNumberChange.getOldValue();
        OrgChangeData fullNameChange = this.orgOpContext.getChangeDataProvider()
            .getStructureProperty(dataEntity.getDataEntity().getLong("id"), structureObj.getLong("view"), "fullname");
        // Without a recorded full-name change, oldName below is always null and the full-name part
        // of the check is skipped.
        LocaleString oldFullName = fullNameChange == null ? null : (LocaleString) fullNameChange.getOldValue();
        LocaleString fullName = structureObj.getLocaleString("fullname");
        // Descendants are rows in the same view whose long number starts with the old long number
        // plus '!'; the row itself does not match this pattern.
        QFilter[] filters = new QFilter[] {new QFilter("view", "=", structureObj.getLong("view")),
            QFilter.like("longnumber", oldLongNumber + "!" + "%")};
        // Every descendant shifts by this difference, e.g. old 01!02 (5 chars) becoming 01!0200 (7
        // chars) adds 2 to each descendant long number.
        int lengthChange = structureObj.getString("longnumber").length() - oldLongNumber.length();
        for (DynamicObject subObj : BusinessDataServiceHelper.load("bos_org_structure", "longnumber,fullname", filters)) {
            // E.g. a descendant of 999 characters with a shift of 2 gives 1001, which is over
            // 1000.
            boolean tooLong = subObj.getString("longnumber").length() + lengthChange > MAX_LENGTH;
            for (Map.Entry<String, String> subFullName : subObj.getLocaleString("fullname").entrySet()) {
                String oldName = oldFullName == null ? null : oldFullName.get(subFullName.getKey());
                String newName = fullName.get(subFullName.getKey());
                // The full name shifts by new minus old length of this entity's full name in the
                // same language; a language missing on either side is not checked.
                if (oldName != null && newName != null && subFullName.getValue() != null
                    && subFullName.getValue().length() + newName.length() - oldName.length() > MAX_LENGTH) {
                    tooLong = true;
                }
            }
            if (tooLong) {
                this.orgOpContext.getValidatorHandler().handle(dataEntity,
                    String.format(ResManager.loadKDString("下级组织的长编码或长名称超过%1$s个字符。",
                        "OrgFieldLengthValidator_0", "bos-org-opplugin", new Object[0]), MAX_LENGTH));
                // Stops at the first over-long descendant, so one message covers the whole view.
                return false;
            }
        }
        return true;
    }

    /**
     * 检查已有组织结构的长编码、全称是否超出字段长度
     *
     * @return 提示信息，没有超长时为空
     */
    public String validateStructureField() {
        // The two counts are added, so a structure whose long number and full name are both too
        // long counts twice, and each over-long row of the full-name table counts separately.
        Object[] params = new Object[] {MAX_LENGTH};
        int count = DB.query(DBRoute.basedata,
            "select count(1) cnt from t_org_structure where length(flongnumber) > ?", params, this::readCount)
            + DB.query(DBRoute.basedata, "select count(1) cnt from t_org_structure_l where length(ffullname) > ?",
                params, this::readCount);
        if (count == 0) {
            // Empty string, not null, means nothing is too long.
            return "";
        }
        return String.format(ResManager.loadKDString("有%1$s条组织结构的长编码或长名称超过%2$s个字符。",
            "OrgFieldLengthValidator_1", "bos-org-opplugin", new Object[0]), count, MAX_LENGTH);
    }

    private Integer readCount(ResultSet resultSet) throws SQLException {
        // A count query returns one row, so the 0 fallback applies only when no row comes back.
        return resultSet.next() ? resultSet.getInt(1) : 0;
    }
}
