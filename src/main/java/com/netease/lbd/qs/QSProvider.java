package com.netease.lbd.qs;

/**
 * Provides the query servers that a watcher is initialized with.
 */
public interface QSProvider {

}
