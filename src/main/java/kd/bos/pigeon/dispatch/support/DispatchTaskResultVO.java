package kd.bos.pigeon.dispatch.support;

public class DispatchTaskResultVO {

    /**
     * Why dispatch rejected a task.
     */
    public enum DispatchTaskFailTranformation {
        ROUTE_NOCONSUMER,
        RPC_OVERCONCURRENCY
    }
}
