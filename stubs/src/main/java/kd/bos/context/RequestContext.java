// Stand-in for the host platform's request context (kd.bos API); not the real platform.
// One context per process, set through kd.bos.stub.runtime.Session.set(userId, orgId).
package kd.bos.context;

import kd.bos.stub.runtime.Session;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Session.userId();
    }

    public long getOrgId() {
        return Session.orgId();
    }

    public String getTenantId() {
        return Session.TENANT;
    }
}
