// Stand-in for the platform's class: the user that the host binds to the request.
package kd.bos.context;

public class RequestContext {

    /**
     * One context shared by every thread of the JVM, whereas the platform binds a request context
     * to each request's own thread.
     */
    private static volatile RequestContext current;

    private final long currUserId;
    private final String tenantId;
    private final String accountId;
    private final String globalSessionId;

    private RequestContext(long currUserId, String tenantId, String accountId, String globalSessionId) {
        this.currUserId = currUserId;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.globalSessionId = globalSessionId;
    }

    /** The host's part: binds a user. */
    public static RequestContext bind(long userId, String tenantId, String accountId, String globalSessionId) {
        current = new RequestContext(userId, tenantId, accountId, globalSessionId);
        return current;
    }

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
