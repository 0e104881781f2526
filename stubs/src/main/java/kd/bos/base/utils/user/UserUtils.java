// Stand-in for the kd.bos host platform: helpers for user data (user types, user names, head pictures).
package kd.bos.base.utils.user;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.HZPinyin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserUtils {

    // Users whose "usertype" contains the type.
    public static QFilter getUserTypeLikeFilter(String userType) {
        return new QFilter("usertype", "like", "%" + userType + "%");
    }

    // Rows whose "user.usertype" contains the type.
    public static QFilter getUserTypeRefLikeFilter(String userType) {
        return new QFilter("user.usertype", "like", "%" + userType + "%");
    }

    // Sets a unique "username" (added to existsUserNames), "fullpinyin" and "simplepinyin" from the user's name. The
    // user name is the full spelling, followed by 1, 2... when another user or the set already has it.
    public static void transUserNamePinyin(DynamicObject user, Set<String> existsUserNames) {
        LocaleString name = user.getLocaleString("name");
        String text = name == null || name.getLocaleValue() == null ? "" : name.getLocaleValue();
        String fullPinyin;
        try {
            fullPinyin = HZPinyin.getFullSpell(text, "");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        user.set("fullpinyin", fullPinyin);
        user.set("simplepinyin", HZPinyin.getFirstSpell(text));
        String base = fullPinyin.replaceAll("\\s", "");
        String userName = base;
        for (int i = 1; existsUserNames.contains(userName) || QueryServiceHelper.exists("bos_user", new QFilter[] {
            new QFilter("username", "=", userName), new QFilter("id", "!=", user.getLong("id"))}); i++) {
            userName = base + i;
        }
        existsUserNames.add(userName);
        user.set("username", userName);
    }

    // The user types with that number (only enabled ones when enable is true), by pk.
    public static Map<Object, DynamicObject> getAllUserType(String number, boolean enable) {
        QFilter filter = new QFilter("number", "=", number);
        if (enable) {
            filter = filter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        return BusinessDataServiceHelper.loadFromCache("bos_usertype", "id,number,name,enable", new QFilter[] {filter});
    }

    // Adds the numbers of the loaded user types to the user's "usertype" (comma-separated numbers).
    public static void parseUserType(DynamicObject user, Map<Object, DynamicObject> userTypeMap) {
        Set<String> types = new LinkedHashSet<>();
        String current = user.getString("usertype");
        for (String type : current == null ? new String[0] : current.split(",")) {
            if (!type.trim().isEmpty()) {
                types.add(type.trim());
            }
        }
        if (userTypeMap != null) {
            for (DynamicObject userType : userTypeMap.values()) {
                types.add(userType.getString("number"));
            }
        }
        user.set("usertype", String.join(",", types));
    }

    // The folder of the file store that keeps the users' head pictures.
    public static String getUserImageAbstractFolder() {
        return "/userimage/";
    }
}
