/*
 * Builds one store config per bizType on first request and hands out new JDBC connections from it
 * through DriverManager. Each setting is looked up in three steps (bizType property, shared
 * property, default), and the result is cached for the life of the process. Properties set after a
 * bizType's first getDbConfigByBizType call therefore have no effect on that bizType.
 */
package kd.bos.pigeon.core.store.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes each bizType's store config once, from the system properties pigeon.store.url, .user,
 * .password and .table; pigeon.store.BIZTYPE.url and so on override them for one bizType.
 */
public class StoreDbConfigFactory {

    private static final Map<String, IStoreDbConfig> BIZTYPE_CONFIG_MAP = new ConcurrentHashMap<>();

    public static IStoreDbConfig getDbConfigByBizType(String bizType) {
        return BIZTYPE_CONFIG_MAP.computeIfAbsent(bizType, k -> new StoreDbConfig(setting(bizType, "url", null),
            setting(bizType, "user", null), setting(bizType, "password", null),
            setting(bizType, "table", "pigeon_message")));
    }

    private static String setting(String bizType, String key, String defaultValue) {
        // For example, with bizType orders and key url, pigeon.store.orders.url wins over
        // pigeon.store.url, which wins over defaultValue; only table has a non-null default.
        return System.getProperty("pigeon.store." + bizType + "." + key,
            System.getProperty("pigeon.store." + key, defaultValue));
    }

    private record StoreDbConfig(String url, String user, String password, String tableName)
        implements IStoreDbConfig {

        @Override
        public Connection getConnection() throws SQLException {
            return DriverManager.getConnection(url, user, password);
        }

        @Override
        public String getTableName() {
            return tableName;
        }
    }
}
