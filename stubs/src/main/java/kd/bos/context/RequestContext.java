// Stand-in for the kd.bos host platform: who the current request runs as (user, org, account, language).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    // A request runs as user 1 of account "1" unless it is told otherwise (setUserId, setAccountId).
    private String userId = "1";
    private long orgId;
    private String accountId = "1";
    private String client;
    private String loginIP;
    private Lang lang = Lang.zh_CN;

    // The current thread's context (a new thread shares its creator's).
    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.trim().isEmpty() ? 0L : Long.parseLong(userId.trim());
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public Lang getLang() {
        return lang;
    }
}
