package kd.bos.pigeon.core.data;

import java.io.Serializable;

/**
 * The payload of a dispatch task: the message's row id, and its data once delivery fills it in.
 */
public class PigeonMessageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private String data;

    public PigeonMessageDTO(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "PigeonMessageDTO{id=" + id + ", data='" + data + "'}";
    }
}
