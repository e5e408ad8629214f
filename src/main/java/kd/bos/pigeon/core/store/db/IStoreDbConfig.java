package kd.bos.pigeon.core.store.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Where a bizType's messages are kept.
 */
public interface IStoreDbConfig {

    Connection getConnection() throws SQLException;

    String getTableName();
}
