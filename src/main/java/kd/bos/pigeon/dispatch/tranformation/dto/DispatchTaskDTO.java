package kd.bos.pigeon.dispatch.tranformation.dto;

import java.io.Serializable;

/**
 * One message to dispatch: its row id in the store, its queue and its payload t.
 */
public class DispatchTaskDTO<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String queueName;

    private final T t;

    public DispatchTaskDTO(Long id, String queueName, T t) {
        this.id = id;
        this.queueName = queueName;
        this.t = t;
    }

    public Long getId() {
        return id;
    }

    public String getQueueName() {
        return queueName;
    }

    public T getT() {
        return t;
    }
}
