/*
 * Holds one message row as select reads it: id, status, reconsume count and data, all fixed at
 * construction. msgData is null when the row was read through queryList, which selects NULL in
 * place of the data column.
 */
package kd.bos.pigeon.core.store.db.entity;

/**
 * One message row of the store.
 */
public class QueueMessageEntity {

    private final Long id;

    private final String status;

    private final int reConsumeTime;

    private final String msgData;

    public QueueMessageEntity(Long id, String status, int reConsumeTime, String msgData) {
        this.id = id;
        this.status = status;
        this.reConsumeTime = reConsumeTime;
        this.msgData = msgData;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public int getReConsumeTime() {
        return reConsumeTime;
    }

    public String getMsgData() {
        return msgData;
    }
}
