// Stand-in of the platform: the current request (user, org) per thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    /** The thread's context; else one from the system properties user.id and org.id (default 1). */
    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c != null ? c : new RequestContext(Long.getLong("user.id", 1L), Long.getLong("org.id", 1L));
    }

    /** Makes ctx the current context of this thread (null: back to the default). */
    public static void set(RequestContext ctx) {
        if (ctx == null) CURRENT.remove(); else CURRENT.set(ctx);
    }

    public String getUserId() { return String.valueOf(userId); }
    public long getCurrUserId() { return userId; }
    public long getOrgId() { return orgId; }
}
