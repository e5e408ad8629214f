/*
 * Carries a tenant id, an account id and a list of message row ids from dispatch through idQueue
 * to the handler thread. The list is stored as passed, without a copy, and the handler appends
 * other batches' ids to it when it merges entries by account.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.List;

public class QueueMessageEntityId {

    private final String tenantId;

    private final String accountId;

    private final List<Long> idList;

    public QueueMessageEntityId(String tenantId, String accountId, List<Long> idList) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.idList = idList;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public List<Long> getIdList() {
        return idList;
    }

    @Override
    public String toString() {
        return "QueueMessageId{" +
                "tenantId='" + tenantId + '\'' +
                ", accountId='" + accountId + '\'' +
                ", idList=" + idList +
                '}';
    }
}
