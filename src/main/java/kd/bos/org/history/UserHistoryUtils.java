package kd.bos.org.history;

import java.util.List;

/**
 * 人员历史记录
 */
public class UserHistoryUtils {

    /**
     * 为人员保存一份历史快照
     *
     * @param userIds 人员id
     */
    public static void saveUserHistory(List<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        throw new UnsupportedOperationException("issue 9: save a history snapshot of the synced users");
    }
}
