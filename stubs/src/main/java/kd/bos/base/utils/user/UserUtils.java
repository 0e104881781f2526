// Stand-in for the kd.bos host platform: helpers for user data (user types, user names, head pictures).
package kd.bos.base.utils.user;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UserUtils {

    // Users whose "usertype" contains the type.
    public static QFilter getUserTypeLikeFilter(String userType) {
        return new QFilter("usertype", "like", "%" + userType + "%");
    }

    // Rows whose "user.usertype" contains the type.
    public static QFilter getUserTypeRefLikeFilter(String userType) {
        return new QFilter("user.usertype", "like", "%" + userType + "%");
    }

    // Sets a unique "username" (added to existsUserNames), "fullpinyin" and "simplepinyin" from the user's name.
    public static void transUserNamePinyin(DynamicObject user, Set<String> existsUserNames) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    // The user types with that number, by pk.
    public static Map<Object, DynamicObject> getAllUserType(String number, boolean enable) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    // Sets the user's type from the loaded user types.
    public static void parseUserType(DynamicObject user, Map<Object, DynamicObject> userTypeMap) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static String getUserImageAbstractFolder() {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
