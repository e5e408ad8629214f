package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;

public class PigeonRequestContextUtil {

    /**
     * Makes a RequestContext of tenantId and accountId current on this thread.
     */
    public static void createDbRequestContext(String tenantId, String accountId) {
        RequestContext.set(new RequestContext(tenantId, accountId));
    }
}
