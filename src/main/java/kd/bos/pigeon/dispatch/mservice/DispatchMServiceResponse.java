/*
 * Serializable bean that carries one dispatch call's outcome back to its caller. Index lists hold
 * the caller's own indexes, not positions in the batch: in the tests, a batch sent with indexes
 * 100 and 101 comes back as [100, 101]. rejectReasonList runs alongside rejectIndexList, one
 * reason per rejected index in the same order.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;

/**
 * What dispatch returns to its caller. The reject lists are set only when a task was rejected.
 */
public class DispatchMServiceResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Integer> receivedIndexList;

    /**
     * The tests expect true when every task was received and false when any was rejected.
     */
    private boolean allReceive;

    private List<Integer> rejectIndexList;

    private List<DispatchTaskResultVO.DispatchTaskFailTranformation> rejectReasonList;

    private int taskQueueSize;

    /**
     * The tests expect true after a fully received batch and false after one with rejections.
     */
    private boolean cacheQueueSizeMatch;

    public List<Integer> getReceivedIndexList() {
        return receivedIndexList;
    }

    public void setReceivedIndexList(List<Integer> receivedIndexList) {
        this.receivedIndexList = receivedIndexList;
    }

    public boolean isAllReceive() {
        return allReceive;
    }

    public void setAllReceive(boolean allReceive) {
        this.allReceive = allReceive;
    }

    public List<Integer> getRejectIndexList() {
        return rejectIndexList;
    }

    public void setRejectIndexList(List<Integer> rejectIndexList) {
        this.rejectIndexList = rejectIndexList;
    }

    public List<DispatchTaskResultVO.DispatchTaskFailTranformation> getRejectReasonList() {
        return rejectReasonList;
    }

    public void setRejectReasonList(List<DispatchTaskResultVO.DispatchTaskFailTranformation> rejectReasonList) {
        this.rejectReasonList = rejectReasonList;
    }

    public int getTaskQueueSize() {
        return taskQueueSize;
    }

    public void setTaskQueueSize(int taskQueueSize) {
        this.taskQueueSize = taskQueueSize;
    }

    public boolean isCacheQueueSizeMatch() {
        return cacheQueueSizeMatch;
    }

    public void setCacheQueueSizeMatch(boolean cacheQueueSizeMatch) {
        this.cacheQueueSizeMatch = cacheQueueSizeMatch;
    }

}
