/*
 * Builds SQL against the table an IStoreDbConfig names, and runs each call over its own
 * connection. Updates go through execute and reads through select, and both bind params through
 * prepare in list order. Each public method must therefore add its values in the order its ? marks
 * appear. The status filters move a row only from the expected states, and the returned count
 * shows whether this call made the change.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;

/**
 * Reads and writes message rows. Every value is bound as a parameter, and an SQLException is
 * rethrown as IllegalStateException.
 */
public class QueueMessageEntityHelper {

    /**
     * Sets status and instanceId on the rows of idList whose status is one of fromStatuses, and
     * returns how many changed.
     */
    public static int updateList(IStoreDbConfig config, List<Long> idList, String status, String[] fromStatuses,
        String instanceId) {
        // marks(0) yields an empty string, which would give an empty IN list, so return before
        // reaching the database.
        if (idList.isEmpty()) {
            return 0;
        }
        // The order matches the placeholders: status, instanceId, each id, then each from status;
        // ids [7, 8] with fromStatuses [READY, RETRY] bind 6 values. ArrayList is used because
        // List.of is immutable.
        List<Object> params = new ArrayList<>(List.of(status, instanceId));
        params.addAll(idList);
        params.addAll(Arrays.asList(fromStatuses));
        return execute(config, "UPDATE " + config.getTableName() + " SET status = ?, instance_id = ? WHERE id IN ("
            + marks(idList.size()) + ") AND status IN (" + marks(fromStatuses.length) + ")", params);
    }

    /**
     * Sets status on the row of id only if its status is one of fromStatuses.
     */
    public static int update(IStoreDbConfig config, Long id, String status, String[] fromStatuses) {
        List<Object> params = new ArrayList<>(List.of(status, id));
        params.addAll(Arrays.asList(fromStatuses));
        // Returns 0 when no row with this id has one of fromStatuses, so the count tells whether
        // this call moved the row.
        return execute(config, "UPDATE " + config.getTableName() + " SET status = ? WHERE id = ? AND status IN ("
            + marks(fromStatuses.length) + ")", params);
    }

    /**
     * The rows of idList in vhost that instanceId holds, without message data.
     */
    public static List<QueueMessageEntity> queryList(String vhost, IStoreDbConfig config, List<Long> idList,
        String instanceId) {
        List<Object> params = new ArrayList<>(List.of(vhost, instanceId));
        params.addAll(idList);
        // The literal NULL keeps the four-column shape that select reads by position while
        // skipping the message body. An empty idList returns an empty list without a query.
        return idList.isEmpty() ? Collections.emptyList() : select(config, "NULL",
            "vhost = ? AND instance_id = ? AND id IN (" + marks(idList.size()) + ")", params);
    }

    /**
     * Unlike queryList, it has no instance_id filter, so it returns the rows of idList in vhost
     * whichever instance holds them, with msgdata.
     */
    public static List<QueueMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig config,
        List<Long> idList) {
        List<Object> params = new ArrayList<>(List.of(vhost));
        params.addAll(idList);
        return idList.isEmpty() ? Collections.emptyList() : select(config, "msgdata",
            "vhost = ? AND id IN (" + marks(idList.size()) + ")", params);
    }

    /**
     * The row of id with its message data, or null.
     */
    public static QueueMessageEntity query(IStoreDbConfig config, Long id) {
        // Matches on id alone, without vhost; if several rows match, the first one read is
        // returned.
        List<QueueMessageEntity> entityList = select(config, "msgdata", "id = ?", List.of(id));
        return entityList.isEmpty() ? null : entityList.get(0);
    }

    private static String marks(int count) {
        // For example, marks(3) gives "?, ?, ?".
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static int execute(IStoreDbConfig config, String sql, List<Object> params) {
        // Try-with-resources closes the statement and then the connection, also when executeUpdate
        // throws.
        try (Connection connection = config.getConnection();
            PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<QueueMessageEntity> select(IStoreDbConfig config, String dataColumn, String condition,
        List<Object> params) {
        // Columns 1 to 4 are read by position below, so this select list must keep the order id,
        // status, reconsume_time, data.
        String sql = "SELECT id, status, reconsume_time, " + dataColumn + " FROM " + config.getTableName()
            + " WHERE " + condition;
        try (Connection connection = config.getConnection();
            PreparedStatement statement = prepare(connection, sql, params);
            ResultSet resultSet = statement.executeQuery()) {
            List<QueueMessageEntity> entityList = new ArrayList<>();
            while (resultSet.next()) {
                // JDBC getLong and getInt return 0 for SQL NULL, so a NULL reconsume_time reads as
                // 0.
                entityList.add(new QueueMessageEntity(resultSet.getLong(1), resultSet.getString(2),
                    resultSet.getInt(3), resultSet.getString(4)));
            }
            return entityList;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params)
        throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int index = 0; index < params.size(); index++) {
            // JDBC parameter indexes start at 1, hence index + 1; setObject lets the driver pick
            // the SQL type from each Java value.
            statement.setObject(index + 1, params.get(index));
        }
        return statement;
    }
}
