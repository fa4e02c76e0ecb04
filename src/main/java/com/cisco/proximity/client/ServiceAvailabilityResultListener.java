/*
 * Success delivers a ServiceAvailabilityResponse, and failures arrive through the inherited
 * error(String).
 */
package com.cisco.proximity.client;

import com.cisco.proximity.client.protocol2.response.ServiceAvailabilityResponse;

public interface ServiceAvailabilityResultListener extends ResultErrorListener {

    void ok(ServiceAvailabilityResponse serviceAvailabilityResponse);

}
