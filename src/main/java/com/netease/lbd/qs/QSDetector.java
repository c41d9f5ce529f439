/*
 * Tracks query servers in three sets (active, unreachable, excluded) and runs a daemon thread that
 * probes the non-active ones after a delay. Callers report servers through init, addQueryServer,
 * statusChanged and delQueryServer. These move a server between the sets under one shared lock and
 * queue a delayed DetectEvent when it enters the unreachable or excluded set. The thread takes
 * each event once it is due, drops events whose server has left the matching set, and opens a
 * connection through the real driver. It reports success through updateStatus or re-queues the
 * event. init starts the thread, so it must run before any probing happens.
 */
package com.netease.lbd.qs;

import com.netease.lbd.log.Log;
import com.netease.lbd.log.LogFactory;
import com.netease.lbd.pool.InternalConnection;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class QSDetector implements QSWatcher, Runnable {

    /**
     * One scheduled probe; its due time is fixed at construction, e.g. an UNREACHABLE event made
     * at time t falls due at t+5000 ms.
     */
    private class DetectEvent implements Delayed {
        private QueryServer target;
        private long detectTime;
        private DetectType type;

        DetectEvent(QueryServer target, DetectType type) {
            this.target = target;
            this.type = type;
            this.detectTime = System.currentTimeMillis() + type.getDelayTime();
        }

        /**
         * @return the target
         */
        public QueryServer getTarget() {
            return target;
        }

        /**
         * @return the type
         */
        public DetectType getType() {
            return type;
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders events by due time, so the DelayQueue head is always the earliest probe.
            return this.detectTime - ((DetectEvent) o).detectTime > 0 ? 1 : -1;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Time left until due; DelayQueue releases the event only once this reaches zero or
            // below.
            return unit.convert(detectTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public String toString() {
            return new StringBuilder().append("[").append("target=").append(target).append(", type=").append(type).append("]").toString();
        }

    }

    /**
     * Wait in milliseconds before a server in each state is probed, and again after each failed
     * probe.
     */
    private enum DetectType {
        UNREACHABLE(5000), // 5 seconds
        EXCLUDED(120000); // 2 minutes

        private long delayTime;

        private DetectType(long delayTime) {
            this.delayTime = delayTime;
        }

        public long getDelayTime() {
            return delayTime;
        }
    }

    private static final Log logger = LogFactory.getLog(QSDetector.class);

    /**
     * Servers treated as usable; no probe is scheduled for them.
     */
    private Set<QueryServer> activeSet = new HashSet<QueryServer>();

    /**
     * Pending probes; take blocks until the head event is due.
     */
    private DelayQueue<DetectEvent> detectQueue = new DelayQueue<DetectEvent>();

    private Set<QueryServer> unreachableSet = new HashSet<QueryServer>();

    private Set<QueryServer> excludeSet = new HashSet<QueryServer>();

    private Driver realDriver = null;

    /**
     * Built once in the constructor and passed to every probe connection.
     */
    private Properties connProps = new Properties();

    private Thread thread = null;

    /**
     * Guards the three sets, which caller threads and the detector thread both read or change.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Passed to the driver as connectTimeout and socketTimeout so that a probe of a dead server
     * gives up quickly.
     */
    private final static int CONNECT_TIMEOUT = 3000; // 3 seconds
    private final static int SOCKET_TIMEOUT = 5000; // 5 seconds

    public QSDetector(String ddbId, Driver realDriver, String userName, String passwd) {
        this.realDriver = realDriver;
        // Named after ddbId and made a daemon so it does not keep the JVM alive; it is started
        // only by init.
        this.thread = new Thread(this, new StringBuilder().append("QSDetector-").append(ddbId).toString());
        this.thread.setDaemon(true);

        initConnProps(userName, passwd);
    }

    private void initConnProps(String userName, String passwd) {
        connProps.setProperty("connectTimeout", String.valueOf(CONNECT_TIMEOUT));
        connProps.setProperty("socketTimeout", String.valueOf(SOCKET_TIMEOUT));
        connProps.setProperty("user", userName);
        connProps.setProperty("password", passwd);
    }

    @Override
    public void init(List<QueryServer> qsList, QSProvider provider) {
        this.activeSet = new HashSet<QueryServer>();
        for (QueryServer qs : qsList) {
            addQueryServer(qs);
        }

        thread.start();
    }

    @Override
    public void addQueryServer(QueryServer qs) {
        lock.lock();

        try {
            // Excluded is checked first, so a server that is both excluded and unreachable gets
            // the 2-minute EXCLUDED delay.
            if (qs.isExcluded()) {
                addExcludedQs(qs);
            } else if (!qs.isReachable()) {
                addUnreachableQs(qs);
            } else {
                activeSet.add(qs);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void delQueryServer(QueryServer qs) {
        lock.lock();

        try {
            // Any queued event for this server becomes stale and is skipped by run.
            activeSet.remove(qs);
            unreachableSet.remove(qs);
            excludeSet.remove(qs);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void statusChanged(QueryServer qs) {
        lock.lock();

        try {
            // The contains checks make a repeated report of the same state a no-op, so no
            // duplicate event is queued.
            if (qs.isExcluded() && !excludeSet.contains(qs)) {
                activeSet.remove(qs);
                unreachableSet.remove(qs);
                addExcludedQs(qs);
            } else if (!qs.isReachable() && !unreachableSet.contains(qs)) {
                activeSet.remove(qs);
                excludeSet.remove(qs);
                addUnreachableQs(qs);
            } else if (!activeSet.contains(qs)) {
                excludeSet.remove(qs);
                unreachableSet.remove(qs);
                activeSet.add(qs);
            }
        } finally {
            lock.unlock();
        }
    }

    private void addExcludedQs(QueryServer qs) {
        // add returns false if the server is already present, so an event is queued only on entry;
        // two adds of the same excluded server give one event.
        if (excludeSet.add(qs)) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder().append(qs).append(" is excluded. auto-detect will be performed after ").append(DetectType.EXCLUDED.getDelayTime())
                        .append(" ms").toString());
            }
            detectQueue.add(new DetectEvent(qs, DetectType.EXCLUDED));
        }
    }

    private void addUnreachableQs(QueryServer qs) {
        // Same entry-only rule as addExcludedQs, with the 5-second UNREACHABLE delay.
        if (unreachableSet.add(qs)) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder().append(qs).append(" is unreachable. auto-detect will be performed after ").append(DetectType.UNREACHABLE.getDelayTime())
                        .append(" ms").toString());
            }
            detectQueue.add(new DetectEvent(qs, DetectType.UNREACHABLE));
        }
    }

    @Override
    public void run() {

        InternalConnection conn = null;
        while (true) {

            DetectEvent event = null;
            try {
                event = detectQueue.take();
                QueryServer qs = event.getTarget();

                // An event is stale once its server has left the matching set, for example after a
                // status change or removal. It is dropped without probing, so each server gets at
                // most one live event per state. The sets are read under lock, as callers change them
                // on their own threads.
                lock.lock();
                try {
                    if ((event.getType() == DetectType.EXCLUDED && !excludeSet.contains(qs)) || (event.getType() == DetectType.UNREACHABLE && !unreachableSet.contains(qs))) {
                        continue;
                    }
                } finally {
                    lock.unlock();
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder().append("#####! Begin to Detect ").append(event).toString());
                }
                // Opens a real connection to the server with the shared properties; a failure
                // surfaces as SQLException, handled below.
                conn = new InternalConnection("", qs, realDriver, connProps);
                conn.syncCreating();

                // update status
                if (!qs.isExcluded()) {
                    qs.updateStatus(false, true, null);
                } else if (event.getType() == DetectType.EXCLUDED) {
                    detectQueue.add(new DetectEvent(event.getTarget(), DetectType.EXCLUDED));
                }

            } catch (SQLException e) {
                if (event != null) {
                    if (logger.isDebugEnabled()) {
                        logger.error(new StringBuilder().append("Detect ").append(event).append(" failed. msg:").append(e.getMessage()).toString());
                    }
                    // The same type is re-queued, so an unreachable server is probed every 5
                    // seconds and an excluded one every 2 minutes until it leaves its set.
                    detectQueue.add(new DetectEvent(event.getTarget(), event.getType()));
                }
            } catch (InterruptedException e) {

            } finally {
                // Closes the probe connection whether the probe succeeded or failed.
                if (conn != null) {
                    conn.close();
                }
            }
        }
    }

}
