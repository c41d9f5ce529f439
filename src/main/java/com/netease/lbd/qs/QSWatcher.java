package com.netease.lbd.qs;

import java.util.List;

/**
 * Is told of the query servers, of those added and removed later, and of every change in their
 * status.
 */
public interface QSWatcher {

    void init(List<QueryServer> qsList, QSProvider provider);

    void addQueryServer(QueryServer qs);

    void delQueryServer(QueryServer qs);

    /**
     * Called by QueryServer.updateStatus on the caller's thread, after both flags are set.
     */
    void statusChanged(QueryServer qs);

}
