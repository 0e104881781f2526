/*
 * Helpers for org view screens: a filter that limits org structure rows to one view by its code, a
 * tree sort code derived from level and position, audit fields stamped on a data object, and
 * checks on org numbers and names. The name and number checks return a localized message, or ""
 * when the value passes, so callers only test for emptiness. isNumberUnSupport is the exception:
 * it shows its tip on the page itself and returns a flag. The methods are static and share only
 * two constants.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织视图工具：视图过滤条件、排序码、编码和名称校验、公共字段
 */
public class OrgViewUtils {

    /**
     * 排序码中每个层级占用的位数（同一层级下最多99999个组织）
     */
    private static final int SORT_CODE_LEVEL_BASE = 100000;

    /**
     * 云之家部门路径的分隔符，组织名称中不能包含
     */
    private static final String YZJ_DEPARTMENT_SEP = "\\";

    /**
     * 组织结构（bos_org_structure）按视图编码过滤的条件
     *
     * @param viewNumber 视图方案编码，如"01"
     * @return 过滤条件
     */
    public static QFilter getOrgViewFilter(String viewNumber) {
        // The condition follows the structure row's view to its number, so callers pass the view
        // code, such as "01", rather than an id.
        return new QFilter("view.number", "=", viewNumber);
    }

    /**
     * 计算组织在树中的排序码：同一层级内随位置递增
     *
     * @param level 组织所在层级
     * @param sort 在同级中的位置，从1开始
     * @return 排序码
     */
    public static int getOrgSortCode(int level, int sort) {
        // Each level owns a block of 100000 values, so level 2, position 3 gives 2 * 100000 + 3 =
        // 200003. The order holds only while sort stays below 100000, and the result fits in an
        // int only up to level 21474.
        return level * SORT_CODE_LEVEL_BASE + sort;
    }

    /**
     * 填写新数据的公共字段：新增时写创建人、创建时间，每次都写修改人、修改时间。类型上没有的字段不处理
     *
     * @param obj 数据
     * @param isNew 是否新增
     */
    public static void genCommonField(DynamicObject obj, boolean isNew) {
        // The property list is read once and handed to each setIfExists call, which checks the
        // field against the object's own type.
        DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp is used for every field, so on a new object createtime and modifytime are
        // equal.
        Date now = new Date();
        // When isNew is false, creator and createtime keep whatever the object already holds.
        if (isNew) {
            setIfExists(obj, properties, "creator", userId);
            setIfExists(obj, properties, "createtime", now);
        }
        setIfExists(obj, properties, "modifier", userId);
        setIfExists(obj, properties, "modifytime", now);
    }

    private static void setIfExists(DynamicObject obj, DataEntityPropertyCollection properties, String name,
            Object value) {
        // A type without the named field is left untouched instead of being given a property it
        // does not define.
        if (properties.get(name) != null) {
            obj.set(name, value);
        }
    }

    /**
     * 编码是否不可用：自定义数据不能使用纯数字编码，纯数字编码保留给系统预置数据（如"01"、"15"）。
     * 不可用时在页面上提示
     *
     * @param view 页面
     * @param number 编码
     * @param isUserDefine 是否自定义数据
     * @return true：不可用
     */
    public static boolean isNumberUnSupport(IFormView view, String number, boolean isUserDefine) {
        // Non-user-defined data and null or blank numbers pass without a tip.
        if (!isUserDefine || number == null || number.trim().isEmpty()) {
            return false;
        }
        // The trimmed text must be all digits: " 01 " is refused, while "01A" passes.
        if (!number.trim().matches("\\d+")) {
            return false;
        }
        // The tip is shown here before returning true, so callers only need to stop their
        // operation.
        view.showTipNotification(ResManager.loadKDString("纯数字编码为系统预置数据保留，请修改编码。",
                "OrgViewUtils_0", "bos-org-formplugin", new Object[0]));
        return true;
    }

    /**
     * 校验组织编码：不能包含长编码分隔符
     *
     * @param number 编码
     * @param longNumberSep 长编码分隔符
     * @return 校验通过返回""，否则返回提示信息
     */
    public static String isOrgNumberValid(String number, String longNumberSep) {
        // A missing or empty separator turns the check off; an empty separator would otherwise
        // match every number.
        if (number == null || longNumberSep == null || longNumberSep.isEmpty()) {
            return "";
        }
        // This is a plain substring test, so with separator "!" the number "A!B" is rejected.
        if (number.contains(longNumberSep)) {
            return String.format(ResManager.loadKDString("组织编码不能包含长编码分隔符“%1$s”。", "OrgViewUtils_1",
                    "bos-org-formplugin", new Object[0]), longNumberSep);
        }
        return "";
    }

    /**
     * 校验组织名称：不能包含长名称分隔符，也不能包含云之家部门路径的分隔符“\”
     *
     * @param name 名称
     * @return 校验通过返回""，否则返回提示信息
     */
    public static String isOrgNameValid(String name) {
        if (name == null) {
            return "";
        }
        // The separator is fetched from the org service on every call.
        String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        // An empty separator is skipped because contains("") is true for any name.
        if (fullNameSep != null && !fullNameSep.isEmpty() && name.contains(fullNameSep)) {
            return String.format(ResManager.loadKDString("组织名称不能包含长名称分隔符“%1$s”。", "OrgViewUtils_2",
                    "bos-org-formplugin", new Object[0]), fullNameSep);
        }
        // This check still runs when the separator check was skipped; the first rule that fails
        // decides the message.
        if (name.contains(YZJ_DEPARTMENT_SEP)) {
            return String.format(ResManager.loadKDString("组织名称不能包含字符“%1$s”。", "OrgViewUtils_3",
                    "bos-org-formplugin", new Object[0]), YZJ_DEPARTMENT_SEP);
        }
        return "";
    }

    /**
     * 校验各启用语种的组织名称：不能包含长名称分隔符。先校验当前语种
     *
     * @param name 多语言名称
     * @param fullNameSep 长名称分隔符
     * @param enableLangMap 启用的语种，key为语种，value为语种名称
     * @param currentLang 当前语种
     * @return 校验通过返回""，否则返回提示信息（含语种名称）
     */
    public static String isOrgNameValid(ILocaleString name, String fullNameSep, Map<String, String> enableLangMap,
            Lang currentLang) {
        // Any missing input means there is nothing to check, so the name passes.
        if (name == null || fullNameSep == null || fullNameSep.isEmpty() || enableLangMap == null) {
            return "";
        }
        // The keys are copied so that reordering them leaves the caller's map unchanged.
        List<String> langs = new ArrayList<>(enableLangMap.keySet());
        String current = currentLang == null ? null : currentLang.toString();
        // remove returns true only when the current language is enabled, and only then is it moved
        // to the front. With {en_US, zh_CN} enabled and zh_CN current, zh_CN is checked first, so
        // its error is the one reported.
        if (current != null && langs.remove(current)) {
            langs.add(0, current);
        }
        for (String lang : langs) {
            // A language with no value for this name is skipped rather than failed.
            String value = name.get(lang);
            if (value != null && value.contains(fullNameSep)) {
                // The message names the language by its display name from enableLangMap, not by
                // its code.
                return String.format(ResManager.loadKDString("“%1$s”语种的组织名称不能包含长名称分隔符“%2$s”。",
                        "OrgViewUtils_4", "bos-org-formplugin", new Object[0]), enableLangMap.get(lang), fullNameSep);
            }
        }
        return "";
    }
}
