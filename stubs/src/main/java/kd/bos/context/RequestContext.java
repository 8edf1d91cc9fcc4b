/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.context;

/** The current user and org of a run; a run may set them. */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private static RequestContext shared = new RequestContext();

    private String userId = "1";
    private String userName = "admin";
    private long orgId = 100_000_000_000_000_001L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String lang = "zh_CN";
    /** One id per request context, as the host gives each request. */
    private final String traceId = Long.toHexString(Thread.currentThread().getId()) + Long.toHexString(System.nanoTime());

    public static RequestContext get() {
        return shared;
    }

    public static RequestContext getOrCreate() {
        return shared;
    }

    public static void set(RequestContext ctx) {
        shared = ctx;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public long getCurrUserId() { return Long.parseLong(userId); }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public kd.bos.lang.Lang getLang() { return kd.bos.lang.Lang.valueOf(lang); }
    public String getTraceId() { return traceId; }
}
