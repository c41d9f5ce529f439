/*
 * Checks that syncCreating throws SQLException when nothing listens on a port just freed by
 * Example.freePort; the server needs no watcher, since its status never changes.
 */
package com.netease.lbd.pool;

import com.netease.lbd.Example;
import com.netease.lbd.qs.QueryServer;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class InternalConnectionTest {

    @Test(expected = SQLException.class)
    public void syncCreatingThrowsWhenNothingListens() throws Exception {
        QueryServer qs = new QueryServer(Example.HOST, Example.freePort(), null);
        new InternalConnection("", qs, new com.mysql.cj.jdbc.Driver(), new Properties()).syncCreating();
    }

}
