/*
 * Backs the tests with an in-memory H2 store, writing READY rows straight through JDBC and reading
 * status back through QueueMessageEntityHelper. The test calls insert before it asks
 * StoreDbConfigFactory for a config, so the static block that sets the store URL has run first.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;

/**
 * The producer's part for the example and the tests: points the store at an in-memory H2
 * database with the shipped schema, and inserts READY messages.
 */
final class TestStore {

    /**
     * Shared across calls, so ids start at 1 and do not repeat within the JVM.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    static {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database after each connection closes, so
        // rows survive between calls; INIT runs the schema script when a connection opens.
        System.setProperty("pigeon.store.url",
            "jdbc:h2:mem:pigeon;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:pigeon_message.sql'");
    }

    static long insert(String bizType, String queueName, int reConsumeTime, String data) throws SQLException {
        long id = NEXT_ID.incrementAndGet();
        try (Connection connection = StoreDbConfigFactory.getDbConfigByBizType(bizType).getConnection();
            PreparedStatement statement = connection.prepareStatement("INSERT INTO pigeon_message"
                + " (id, vhost, queue_name, status, reconsume_time, msgdata) VALUES (?, ?, ?, 'READY', ?, ?)")) {
            statement.setLong(1, id);
            statement.setString(2, PigeonmqFactory.getVhost());
            statement.setString(3, queueName);
            statement.setInt(4, reConsumeTime);
            statement.setString(5, data);
            statement.executeUpdate();
        }
        return id;
    }

    static String status(String bizType, long id) {
        // query gives null for an id never inserted, so this throws NullPointerException.
        return QueueMessageEntityHelper.query(StoreDbConfigFactory.getDbConfigByBizType(bizType), id).getStatus();
    }

    /**
     * Waits up to ten seconds for condition, and says whether it came true.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the deadline on each pass, so one that holds at the last
        // check still gives true.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
