/*
 * Controls discovery: start, stop, and isSearching to tell whether it is running.
 */
package com.cisco.proximity.client;

public interface SystemFinder {
    boolean isSearching();

    void startSearching();

    void stopSearching();
}
