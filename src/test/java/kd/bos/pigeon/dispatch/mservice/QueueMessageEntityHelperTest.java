/*
 * Checks that the helper changes a row's status only while that status is in the given
 * from-statuses, and that its queries filter by node, vhost and id. The steps share two rows and
 * run in order, because each update changes the status that the next guard reads.
 */
package kd.bos.pigeon.dispatch.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;

class QueueMessageEntityHelperTest {

    private static final String[] READY = {"READY"};

    @Test
    void onlyRowsInFromStatusesChangeAndQueriesFilter() throws Exception {
        long ready = TestStore.insert("store", "store.q", 0, "R");
        long taken = TestStore.insert("store", "store.q", 0, "T");
        IStoreDbConfig config = StoreDbConfigFactory.getDbConfigByBizType("store");
        assertEquals(1, QueueMessageEntityHelper.update(config, taken, "RECEIVED", READY));
        // The row is already RECEIVED, so the READY guard matches nothing and 0 rows change.
        assertEquals(0, QueueMessageEntityHelper.update(config, taken, "RETRY", READY));
        assertEquals("RECEIVED", TestStore.status("store", taken));
        // Of the two ids only ready is still READY, so 1 row changes and only it gets node-b.
        assertEquals(1, QueueMessageEntityHelper.updateList(config, List.of(ready, taken), "RECEIVED", READY, "node-b"));
        assertEquals(List.of(ready), QueueMessageEntityHelper.queryList(PigeonmqFactory.getVhost(), config,
            List.of(ready, taken), "node-b").stream().map(QueueMessageEntity::getId).collect(Collectors.toList()));
        assertTrue(QueueMessageEntityHelper.queryListForMsgdata("other", config, List.of(ready)).isEmpty());
        assertTrue(QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), config, List.of()).isEmpty());
        // No row has id -1, since TestStore ids start at 1.
        assertNull(QueueMessageEntityHelper.query(config, -1L));
    }
}
