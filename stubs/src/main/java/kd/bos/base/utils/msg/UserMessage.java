// Stand-in for the kd.bos host platform: the user message texts by code; gives the code followed by its arguments.
package kd.bos.base.utils.msg;

public class UserMessage {

    public static String getMessage(String code, Object... args) {
        return BaseMessage.getMessage(code, args);
    }
}
