/*
 * Callback for contact searches, receiving the list of search hits on success.
 */
package com.cisco.proximity.client;

import com.cisco.proximity.client.protocol2.response.ContactSearchHit;

import java.util.List;

public interface ContactResultListener extends ResultErrorListener {

    public void ok(List<ContactSearchHit> hits);

}
