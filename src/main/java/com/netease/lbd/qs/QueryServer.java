package com.netease.lbd.qs;

import com.netease.lbd.log.Log;
import com.netease.lbd.log.LogFactory;

import java.sql.SQLException;

/**
 * One query server, known by its host and port. A new server is reachable and not excluded, and
 * every change of its status is reported to the watcher that it was created with.
 */
public class QueryServer {

    private static final Log logger = LogFactory.getLog(QueryServer.class);

    private String host;

    private int port;

    private QSWatcher watcher;

    // Set on the caller's thread and read on the detector's thread.
    private volatile boolean excluded = false;

    private volatile boolean reachable = true;

    public QueryServer(String host, int port, QSWatcher watcher) {
        this.host = host;
        this.port = port;
        this.watcher = watcher;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public boolean isReachable() {
        return reachable;
    }

    /**
     * Sets both flags, then reports the change to the watcher.
     *
     * @param cause what caused the change, or null
     */
    public void updateStatus(boolean excluded, boolean reachable, SQLException cause) {
        // The two flags are written one after the other, so a reader on another thread may see the
        // new excluded value with the old reachable one.
        this.excluded = excluded;
        this.reachable = reachable;
        // Checked first so the message is built only when FINE is logged.
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append(this).append(" status changed. excluded=").append(excluded).append(", reachable=").append(reachable)
                    .append(", cause=").append(cause).toString());
        }
        // Called on every update, even when neither flag changed. A null watcher makes this line
        // throw.
        watcher.statusChanged(this);
    }

    @Override
    public String toString() {
        return new StringBuilder().append(host).append(":").append(port).toString();
    }

}
