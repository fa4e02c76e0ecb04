/*
 * Checks how JsonResponseTranslator reads reply JSON. It covers defaults for absent optional
 * fields, the string and boolean forms it accepts, IOException for malformed or incomplete
 * replies, and state names in lowercase under a Turkish default locale. Each translator takes the
 * reply as a string and returns a response object. failure captures whatever a call throws, so the
 * asserts compare exception classes.
 */
package com.cisco.proximity.client.protocol2.translators;

import com.cisco.proximity.client.protocol2.response.CallStatus;
import com.cisco.proximity.client.protocol2.response.GetCallStatusStatusResponse;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.proximity.client.protocol2.response.ServiceAvailability;
import com.cisco.proximity.client.protocol2.response.ServiceAvailabilityResponse;
import com.cisco.proximity.client.protocol2.response.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonResponseTranslatorTest {

    /**
     * Status OK with an empty result object, which the call-status, mute and snapshot translators
     * accept below.
     */
    private static final String OK_EMPTY = "{\"status\":\"OK\",\"result\":{}}";

    @Test
    public void absentOptionalFieldsTakeTheirDefaults() throws Exception {
        InitConnectionStatusResponse init = JsonResponseTranslator.toInitConnectionResponse("{\"status\":\"OK\",\"result\":{\"systemInfo\":"
                + "{\"apiVersion\":\"3\",\"tokenLifetimeSec\":180,\"currentTokenTimeLeftSec\":\"170\",\"sessionId\":\"s1\",\"presenting\":\"TRUE\"}}}");
        assertEquals(Status.OK, init.getStatus());
        assertEquals(3, init.getApiVersion());
        assertEquals(180, init.getTokenLifetimeSec());
        // currentTokenTimeLeftSec was sent as the string "170" and reads as 0, while apiVersion as
        // the string "3" reads as 3.
        assertEquals(0, init.getCurrentTokenTimeLeftSec());
        // "TRUE" in capitals still reads as true.
        assertTrue(init.isPresenting());
        // Absent text fields come back as the four-letter string "null", not a null reference;
        // snapshotUrl, checked next, is a real null.
        assertEquals("null", init.getSoftwareVersion());
        assertEquals("null", init.getProduct());
        assertNull(init.getSnapshotUrl());
        assertEquals(0, init.getByodConnections());
        // Absent availability defaults to AVAILABLE, and all three feature flags default to true.
        assertEquals(ServiceAvailability.AVAILABLE, init.getServiceAvailability());
        assertTrue(init.isCallControlEnabled() && init.isContentShareFromClientEnabled() && init.isContentShareToClientEnabled());

        GetCallStatusStatusResponse calls = JsonResponseTranslator.toGetCallStatusResponse(OK_EMPTY);
        assertTrue(calls.getCallStatuses().isEmpty());
        // With no maxNumberOfCalls the limit reads as 999.
        assertEquals(999, calls.getMaxNumberOfCalls());
        assertFalse(JsonResponseTranslator.toGetMuteStatusResponse(OK_EMPTY).isMuted());
        assertTrue(JsonResponseTranslator.toHistoricSnapshotsResponse(OK_EMPTY).getIds().isEmpty());

        ServiceAvailabilityResponse flags = JsonResponseTranslator.toServiceAvailabilityResponse(
                "{\"status\":\"OK\",\"result\":{\"callControlEnabled\":\"false\",\"contentShareToClientEnabled\":\"True\"}}");
        assertFalse(flags.isCallControlEnabled());
        // The string "True" with a capital T reads as false here, while the absent
        // contentShareFromClientEnabled keeps its default of true.
        assertFalse(flags.isContentShareToClientEnabled());
        assertTrue(flags.isContentShareFromClientEnabled());
    }

    @Test
    public void malformedRepliesFail() {
        // Text that is not JSON must end in IOException itself; failure returns the exact class,
        // so a subclass would not match.
        assertEquals(IOException.class, failure(() -> JsonResponseTranslator.toStatus("not json")));
        // A status of lowercase "ok" with no result fails for toStatus.
        assertEquals(IOException.class, failure(() -> JsonResponseTranslator.toStatus("{\"status\":\"ok\"}")));
        assertEquals(IOException.class, failure(() -> JsonResponseTranslator.toGetSystemNameResponse("{\"status\":\"OK\"}")));
        assertEquals(IOException.class, failure(() -> JsonResponseTranslator.toGetCallStatusResponse(
                "{\"status\":\"OK\",\"result\":{\"maxNumberOfCalls\":3}}")));
        // micMuted as a JSON boolean rather than a string fails.
        assertEquals(IOException.class, failure(() -> JsonResponseTranslator.toGetMuteStatusResponse(
                "{\"status\":\"OK\",\"result\":{\"micMuted\":true}}")));
        // The init reply: unreadable JSON, and a missing or mistyped required field, alike.
        assertEquals(IOException.class, failure(() -> JsonResponseTranslator.toInitConnectionResponse("{")));
        // apiVersion alone, without the other fields the first test sent, fails as missing fields.
        assertEquals(IOException.class, failure(() -> JsonResponseTranslator.toInitConnectionResponse(
                "{\"status\":\"OK\",\"result\":{\"systemInfo\":{\"apiVersion\":\"4\"}}}")));
        // apiVersion as the number 4 rather than the string "4" fails as a mistyped field.
        assertEquals(IOException.class, failure(() -> JsonResponseTranslator.toInitConnectionResponse(
                "{\"status\":\"OK\",\"result\":{\"systemInfo\":{\"apiVersion\":4}}}")));
    }

    @Test
    public void lowercaseStatesAreReadInATurkishLocaleToo() throws Exception {
        Locale locale = Locale.getDefault();
        // In the Turkish locale a locale-dependent toUpperCase turns i into dotted İ, so "ringing"
        // would become "RİNGİNG" and match no constant; these asserts pass only with
        // locale-independent case mapping.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(ServiceAvailability.DISABLED, JsonResponseTranslator.toInitConnectionResponse("{\"status\":\"OK\",\"result\":{\"systemInfo\":{\"apiVersion\":\"4\","
                    + "\"tokenLifetimeSec\":180,\"currentTokenTimeLeftSec\":170,\"sessionId\":\"s1\",\"presenting\":\"false\",\"serviceAvailability\":\"disabled\"}}}")
                    .getServiceAvailability());
            assertEquals(CallStatus.RINGING, JsonResponseTranslator.toGetCallStatusResponse("{\"status\":\"OK\",\"result\":{\"callStatuses\":"
                    + "[{\"callId\":\"1\",\"callStatus\":\"ringing\",\"displayName\":\"ann\",\"callAddress\":\"ann@example.com\"}]}}")
                    .getCallStatuses().get(0).getCallStatus());
        } finally {
            // Restored in finally, so a failed assert does not leave the JVM default locale
            // Turkish for later tests.
            Locale.setDefault(locale);
        }
    }

    /**
     * Returns the class thrown, or null when the call succeeds, and that null fails the comparison
     * with IOException.class.
     */
    private static Class<?> failure(Callable<?> translation) {
        try {
            translation.call();
            return null;
        } catch (Exception e) {
            return e.getClass();
        }
    }
}
