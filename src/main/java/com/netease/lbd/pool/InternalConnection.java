package com.netease.lbd.pool;

import com.netease.lbd.log.Log;
import com.netease.lbd.log.LogFactory;
import com.netease.lbd.qs.QueryServer;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * One connection to a query server, opened through the real JDBC driver.
 */
public class InternalConnection {

    private static final Log logger = LogFactory.getLog(InternalConnection.class);

    private String dbName;

    private QueryServer qs;

    private Driver driver;

    private Properties props;

    private Connection conn = null;

    /**
     * @param dbName the database to open, or "" for none
     */
    public InternalConnection(String dbName, QueryServer qs, Driver driver, Properties props) {
        this.dbName = dbName;
        this.qs = qs;
        this.driver = driver;
        this.props = props;
    }

    /**
     * Opens the connection at once.
     *
     * @throws SQLException if the driver fails, or accepts no connection for the url
     */
    public void syncCreating() throws SQLException {
        String url = new StringBuilder().append("jdbc:mysql://").append(qs.getHost()).append(":").append(qs.getPort()).append("/").append(dbName).toString();
        // Under JDBC a driver returns null for a url it does not handle rather than throwing, so
        // null is turned into an SQLException below.
        conn = driver.connect(url, props);
        if (conn == null) {
            throw new SQLException(new StringBuilder().append("The driver accepts no connection to ").append(url).toString());
        }
    }

    /**
     * Closes the connection if one is open. Throws nothing, and may be called again once closed.
     */
    public void close() {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException e) {
            // The failure is only logged, so close never throws to its caller.
            logger.error(new StringBuilder().append("Close connection to ").append(qs).append(" failed. msg:").append(e.getMessage()).toString());
        }
    }

}
