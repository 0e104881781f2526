// Stand-in for the kd.bos host platform: the base-data message texts by code; gives the code followed by its arguments.
package kd.bos.base.utils.msg;

public class BaseMessage {

    // "M00001" -> "M00001"; ("M00164", a, b) -> "M00164: a, b".
    public static String getMessage(String code, Object... args) {
        StringBuilder text = new StringBuilder(code);
        if (args != null && args.length > 0) {
            text.append(':');
            for (int i = 0; i < args.length; i++) {
                text.append(i == 0 ? " " : ", ").append(args[i]);
            }
        }
        return text.toString();
    }
}
