/*
 * Callback for call status queries, receiving the status list and an app id on success.
 */
package com.cisco.proximity.client;

import com.cisco.proximity.client.protocol2.response.CallStatusInfo;

import java.util.List;

public interface CallStatusInfoResultListener extends ResultErrorListener {

    public void ok(List<CallStatusInfo> callsStatusInfo, int appId);

}
