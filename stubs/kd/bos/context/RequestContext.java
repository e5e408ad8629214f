// Stand-in for the host platform: the request context of the current thread.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;

    private final String accountId;

    public RequestContext(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * The context current on this thread, or null when there is none.
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Makes context current on this thread; null leaves the thread without one.
     */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
