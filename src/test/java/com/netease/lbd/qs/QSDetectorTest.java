/*
 * Drives QSDetector through its watcher methods and then reads back each server's reachable flag
 * after the waits. Each server is first made unreachable through updateStatus, which reports to
 * the server's own watcher, and the test expects the detector to mark reachable again those whose
 * database answers. A server is built on otherWatcher when it must already be unreachable before
 * this detector learns of it, through init or addQueryServer.
 */
package com.netease.lbd.qs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.lbd.Example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Driver;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every job is set up at once against the MariaDB from db/mariadb.sh, so that a single wait covers
 * the first probes after 5 s, a second fall of a recovered server and the retries after 10 s.
 */
public class QSDetectorTest {

    private static QueryServer fromInit, live, recovered, dead, added, removed, excluded, wrongPassword;

    /**
     * Incremented on each connect call through the proxy; the test expects exactly two within the
     * 12.5 s of waiting, the first probe and one retry.
     */
    private static AtomicInteger wrongPasswordProbes = new AtomicInteger();

    @BeforeClass
    public static void probe() throws Exception {
        Driver driver = new com.mysql.cj.jdbc.Driver();
        QSDetector detector = new QSDetector("test", driver, Example.USER, Example.PASSWORD);
        // The watcher of servers that are unreachable before the detector is told of them. It is
        // never started.
        QSDetector otherWatcher = new QSDetector("other", driver, Example.USER, Example.PASSWORD);

        fromInit = new QueryServer(Example.HOST, Example.PORT, otherWatcher);
        fromInit.updateStatus(false, false, null);
        live = new QueryServer(Example.HOST, Example.PORT, detector);
        recovered = new QueryServer(Example.HOST, Example.PORT, detector);
        dead = new QueryServer(Example.HOST, Example.freePort(), detector);
        removed = new QueryServer(Example.HOST, Example.PORT, detector);
        excluded = new QueryServer(Example.HOST, Example.PORT, detector);
        detector.init(Arrays.asList(fromInit, live, recovered, dead, removed, excluded), null);

        live.updateStatus(false, false, null);
        recovered.updateStatus(false, false, null);
        dead.updateStatus(false, false, null);
        removed.updateStatus(false, false, null);
        // Removed while still unreachable, so its database answering can only turn it reachable if
        // the detector keeps probing it.
        detector.delQueryServer(removed);
        // Excluded and unreachable at once; it must stay unreachable even though its database
        // answers.
        excluded.updateStatus(true, false, null);
        added = new QueryServer(Example.HOST, Example.PORT, otherWatcher);
        added.updateStatus(false, false, null);
        // added was made unreachable through otherWatcher, so this detector first hears of it
        // here.
        detector.addQueryServer(added);

        // Counts the probes that reach the real driver.
        Driver counting = (Driver) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { Driver.class }, (proxy, method, args) -> {
            if (method.getName().equals("connect")) {
                wrongPasswordProbes.incrementAndGet();
            }
            try {
                // Forwards to the real driver; the reflection wrapper is unwrapped, so the
                // detector sees the driver's own SQLException.
                return method.invoke(driver, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        // The port answers but the login fails, so each probe fails against a database that is
        // running.
        QSDetector wrongPasswordDetector = new QSDetector("wrong-password", counting, Example.USER, Example.PASSWORD + "-wrong");
        wrongPassword = new QueryServer(Example.HOST, Example.PORT, wrongPasswordDetector);
        wrongPasswordDetector.init(Collections.singletonList(wrongPassword), null);
        wrongPassword.updateStatus(false, false, null);

        // Waits past the first probes at about 5 s, then knocks recovered down a second time after
        // it should be reachable; the last 6.5 s leave room for its new probe and for the 10 s
        // retries.
        Thread.sleep(6000);
        recovered.updateStatus(false, false, null);
        Thread.sleep(6500);
    }

    @Test
    public void initSortsTheServersAndStartsTheDaemonThread() {
        assertTrue(fromInit.isReachable());
        boolean started = false;
        // Scans every live thread for a daemon named QSDetector-test, the name the test expects
        // from the detector built as "test".
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            started |= thread.getName().equals("QSDetector-test") && thread.isDaemon();
        }
        assertTrue(started);
    }

    @Test
    public void unreachableServerIsMarkedReachableOnceItsDatabaseAnswers() {
        assertTrue(live.isReachable());
    }

    @Test
    public void statusChangedMovesARecoveredServerBackToActive() {
        // Only a server that went back to the active set is probed again after its second fall.
        assertTrue(recovered.isReachable());
    }

    @Test
    public void failedProbeLeavesTheServerUnreachableAndIsRetried() {
        // Nothing listens on dead's port, so every probe of it fails.
        assertFalse(dead.isReachable());
        assertFalse(wrongPassword.isReachable());
        assertEquals(2, wrongPasswordProbes.get());
    }

    @Test
    public void serverAddedAfterInitIsProbed() {
        assertTrue(added.isReachable());
    }

    @Test
    public void removedServerIsNotProbed() {
        assertFalse(removed.isReachable());
    }

    @Test
    public void excludedServerIsNeverMarkedReachable() {
        assertFalse(excluded.isReachable());
    }

}
