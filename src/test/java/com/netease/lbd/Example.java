package com.netease.lbd;

import com.netease.lbd.qs.QSDetector;
import com.netease.lbd.qs.QueryServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The caller's part: a detector over one server on the running MariaDB and one on a port where
 * nothing listens. Both are marked unreachable, and after the 5 s probe delay only the first is
 * reachable again. The tests take their settings from here.
 */
public class Example {

    public static final String HOST = setting("lbd.db.host", "127.0.0.1");

    public static final int PORT = Integer.parseInt(setting("lbd.db.port", "3306"));

    public static final String USER = setting("lbd.db.user", "lbd");

    public static final String PASSWORD = setting("lbd.db.password", "lbd");

    // Held here, so that the level set on it is not lost to garbage collection.
    private static final Logger lbdLogger = Logger.getLogger("com.netease.lbd");

    /**
     * @return the system property, else the environment variable of the same name in upper case
     *         with _ for ., else def
     */
    private static String setting(String name, String def) {
        // For example, lbd.db.host is read from that property, then from LBD_DB_HOST. The property
        // wins when both are set.
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value == null ? def : value;
    }

    /**
     * @return a port where nothing listens
     */
    public static int freePort() throws IOException {
        // Port 0 asks the system for any free port. The socket closes on return, so nothing
        // listens there, though another process could take the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.FINE);
        lbdLogger.addHandler(handler);
        lbdLogger.setLevel(Level.FINE);
        // Keeps records from also reaching the root logger's handlers, so each line is printed
        // once.
        lbdLogger.setUseParentHandlers(false);

        QSDetector detector = new QSDetector("example", new com.mysql.cj.jdbc.Driver(), USER, PASSWORD);
        QueryServer live = new QueryServer(HOST, PORT, detector);
        QueryServer dead = new QueryServer(HOST, freePort(), detector);
        detector.init(Arrays.asList(live, dead), null);
        // Marked unreachable only after init, so the detector hears of the change through
        // statusChanged.
        live.updateStatus(false, false, null);
        dead.updateStatus(false, false, null);

        // Longer than the 5 s probe delay.
        Thread.sleep(7000);
        for (QueryServer qs : Arrays.asList(live, dead)) {
            System.out.println(new StringBuilder().append(qs).append(" reachable: ").append(qs.isReachable()).toString());
        }
    }

}
