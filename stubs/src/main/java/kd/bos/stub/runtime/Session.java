// Stand-in runtime (not the real platform): the one in-process request context (current user,
// organisation, tenant) behind kd.bos.context.RequestContext; the runner's "context" command sets it.
package kd.bos.stub.runtime;

public final class Session {
    public static final String TENANT = "stub-tenant";
    private static volatile long userId = 1L;
    private static volatile long orgId = 1L;

    private Session() {
    }

    public static void set(long user, long org) {
        userId = user;
        orgId = org;
    }

    public static long userId() {
        return userId;
    }

    public static long orgId() {
        return orgId;
    }
}
