package kd.bos.pigeon.core.support;

/**
 * A message's status in the store.
 */
public enum MessageStatus {
    READY,
    RETRY,
    RECEIVED;

    /**
     * The value kept in the status column.
     */
    public String getDesc() {
        return name();
    }
}
