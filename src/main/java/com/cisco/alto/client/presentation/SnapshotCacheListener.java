/*
 * Callback through which SnapshotCache reports that its list changed.
 */
package com.cisco.alto.client.presentation;

public interface SnapshotCacheListener {

    public void snapshotCacheAddedLast(int count, boolean removedFirst);

}
