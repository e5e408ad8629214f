// Stand-in for the host platform: what a thread takes on between start() and end().
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {

    private static final ThreadLocal<RequestContext> CONTEXT_AT_START = new ThreadLocal<>();

    public static void start() {
        CONTEXT_AT_START.set(RequestContext.get());
    }

    /**
     * Puts back the RequestContext that was current at start().
     */
    public static void end() {
        RequestContext.set(CONTEXT_AT_START.get());
        CONTEXT_AT_START.remove();
    }
}
