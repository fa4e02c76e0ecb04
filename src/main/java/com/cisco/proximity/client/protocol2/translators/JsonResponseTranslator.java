/*
 * Turns JSON reply strings from the protocol into typed response objects, with one static method
 * per kind of reply. Each method logs the raw string, parses it into a Jackson tree with a fresh
 * ObjectMapper, reads the top-level "status" text through Status.valueOf, and then reads fields
 * from the "result" object when that reply kind carries one. No state is shared between calls, so
 * the methods can be called in any order and from any thread. Optional keys fall back to fixed
 * defaults, while a missing required key makes the method throw an IOException that carries the
 * input string.
 */
package com.cisco.proximity.client.protocol2.translators;

import com.cisco.proximity.client.protocol2.response.CallStatus;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;
import com.cisco.proximity.client.protocol2.response.ContactSearchStatusResponse;
import com.cisco.proximity.client.protocol2.response.ContactType;
import com.cisco.proximity.client.protocol2.response.DialStatusResponse;
import com.cisco.proximity.client.protocol2.response.DisconnectAllStatusResponse;
import com.cisco.proximity.client.protocol2.response.DisconnectStatusResponse;
import com.cisco.proximity.client.protocol2.response.GetCallStatusStatusResponse;
import com.cisco.proximity.client.protocol2.response.GetMuteStatusStatusResponse;
import com.cisco.proximity.client.protocol2.response.GetSystemNameStatusResponse;
import com.cisco.proximity.client.protocol2.response.HistoricSnapshotsStatusResponse;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.proximity.client.protocol2.response.PresentImageStatusResponse;
import com.cisco.proximity.client.protocol2.response.ServiceAvailability;
import com.cisco.proximity.client.protocol2.response.ServiceAvailabilityResponse;
import com.cisco.proximity.client.protocol2.response.Status;
import com.cisco.proximity.client.protocol2.response.StopPresentationStatusResponse;
import com.cisco.splunk.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;

/**
 * Static-only holder for the translators; the input is always a whole JSON reply string, and a
 * successful call never returns null.
 */
public final class JsonResponseTranslator {
    /**
     * Prefixes every verbose log entry, each of which holds the full raw reply string.
     */
    private static final String LOG_TAG = "Alto Protocol " + JsonResponseTranslator.class.getSimpleName();

    /**
     * Private so the class cannot be instantiated; every entry point is static.
     */
    private JsonResponseTranslator() {
    }

    /**
     * Reads the connection setup reply, with the system fields nested under result.systemInfo.
     * These keys are required: status, result, systemInfo, apiVersion, tokenLifetimeSec,
     * currentTokenTimeLeftSec, sessionId and presenting. The remaining keys fall back to defaults.
     */
    public static InitConnectionStatusResponse toInitConnectionResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        ObjectMapper mapper = new ObjectMapper();
        // As in the other translators, any failure, such as a missing required key, a non-object
        // node, bad number text or an unknown enum name, is wrapped as an IOException.
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);

            String status = rootNode.get("status").getTextValue();
            ObjectNode resultNode = (ObjectNode) rootNode.get("result");
            ObjectNode systemInfoNode = (ObjectNode) resultNode.get("systemInfo");
            // apiVersion arrives as JSON text and is parsed here, so "2" becomes 2. Text that is
            // not a number throws NumberFormatException, which the catch below wraps.
            int apiVersion = Integer.parseInt(systemInfoNode.get("apiVersion").getTextValue());
            // getValue returns a real null for an absent key. This differs from softwareVersion,
            // product and uri below, which become the four-character string "null" when absent.
            final String historicSnapshotUrlPrefix = getValue(systemInfoNode, "historicSnapshotUrlPrefix");
            final String liveSnapshotUrl = getValue(systemInfoNode, "liveSnapshotUrl");
            final String snapshotUrl = getValue(systemInfoNode, "snapshotUrl");
            // Both token times are read as JSON numbers, unlike apiVersion, which is read as text.
            int tokenLifetimeSec = systemInfoNode.get("tokenLifetimeSec").getIntValue();
            int currentTokenTimeLeftSec = systemInfoNode.get("currentTokenTimeLeftSec").getIntValue();
            String sessionId = systemInfoNode.get("sessionId").getTextValue();
            // Boolean.parseBoolean ignores case, so "TRUE" and "true" both give true. Any other
            // text, or no text at all, gives false.
            boolean presenting = Boolean.parseBoolean(systemInfoNode.get("presenting").getTextValue());
            JsonNode softwareVersionNode = systemInfoNode.get("softwareVersion");
            String softwareVersion = (softwareVersionNode == null) ? "null" : softwareVersionNode.getTextValue();
            JsonNode productNode = systemInfoNode.get("product");
            String product = (productNode == null) ? "null" : productNode.getTextValue();
            JsonNode uriNode = systemInfoNode.get("uri");
            String uri = (uriNode == null) ? "null" : uriNode.getTextValue();
            JsonNode BYODConnectionsNode = systemInfoNode.get("BYODConnections");
            // An absent BYODConnections key counts as zero connections.
            int BYODConnections = (BYODConnectionsNode == null) ? 0 : BYODConnectionsNode.getIntValue();
            JsonNode serviceAvailabilityNode = systemInfoNode.get("serviceAvailability");
            // An absent key means AVAILABLE. A present value is uppercased with Locale.US, so
            // "available" maps to AVAILABLE whatever the device locale is, and a name the enum
            // does not know throws IllegalArgumentException.
            final ServiceAvailability serviceAvailability = (serviceAvailabilityNode == null) ?
                    ServiceAvailability.AVAILABLE : ServiceAvailability.valueOf(serviceAvailabilityNode.getTextValue().toUpperCase(Locale.US));
            JsonNode contentFromClientEnabledNode = systemInfoNode.get("contentShareFromClientEnabled");
            // An absent flag counts as enabled. A present flag is enabled only when its text is
            // exactly "true", case-sensitive, so "TRUE" gives false here even though presenting
            // above would accept it. The same rule applies to the next two flags.
            boolean contentShareFromClientEnabled = ((contentFromClientEnabledNode == null) || (contentFromClientEnabledNode.getTextValue().equals("true")));
            JsonNode contentShareToClientEnabledNode = systemInfoNode.get("contentShareToClientEnabled");
            boolean contentShareToClientEnabled = ((contentShareToClientEnabledNode == null) || (contentShareToClientEnabledNode.getTextValue().equals("true")));
            JsonNode callControlEnabledNode = systemInfoNode.get("callControlEnabled");
            boolean callControlEnabled = ((callControlEnabledNode == null) || (callControlEnabledNode.getTextValue().equals("true")));
            // The raw jsonString is passed to the response along with the parsed fields. The
            // snapshot URLs are passed in a different order from the order in which they were
            // read, so keep this argument list in step with the constructor.
            return new InitConnectionStatusResponse(Status.valueOf(status), apiVersion, snapshotUrl,
                    historicSnapshotUrlPrefix, liveSnapshotUrl, tokenLifetimeSec,
                    currentTokenTimeLeftSec, sessionId, presenting, softwareVersion, product, uri, BYODConnections, jsonString,
                    serviceAvailability, callControlEnabled, contentShareFromClientEnabled, contentShareToClientEnabled);
        } catch (Exception e) {
            // The message embeds the whole input and the original exception is kept as the cause,
            // so the failing key can be found from the stack trace.
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    /**
     * Lookup for optional text keys: has() is checked first, so an absent key yields null instead
     * of a NullPointerException from get(key).
     */
    private static String getValue(ObjectNode systemInfoNode, String key) {
        return systemInfoNode.has(key) ? systemInfoNode.get(key).getTextValue() : null;
    }

    public static GetSystemNameStatusResponse toGetSystemNameResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            // Both result and systemName are required; if either is missing, the chained call
            // fails and the failure is rethrown as an IOException.
            String systemName = ((ObjectNode) rootNode.get("result")).get("systemName").getTextValue();
            return new GetSystemNameStatusResponse(Status.valueOf(status), systemName);
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    public static DialStatusResponse toDialResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            // callId is required in result and is taken as text.
            String callId = ((ObjectNode) rootNode.get("result")).get("callId").getTextValue();
            return new DialStatusResponse(Status.valueOf(status), callId);
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    public static GetCallStatusStatusResponse toGetCallStatusResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        // Starts empty, so a reply without callStatuses gives an empty list rather than null.
        List<CallStatusInfo> callStatusInfos = new ArrayList<CallStatusInfo>();
        // 999 is used as the call limit whenever the reply has no maxNumberOfCalls key.
        int maxNumOfCalls = 999;
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            ObjectNode resultNode = (ObjectNode) rootNode.get("result");
            if (resultNode.has("callStatuses")) {
                ArrayNode callStatuses = (ArrayNode) resultNode.get("callStatuses");
                // All four fields are required per entry. callStatus is uppercased before the enum
                // lookup.
                for (JsonNode callStatus : callStatuses) {
                    // asText also accepts numeric JSON, so a callId of 5 becomes "5". A callStatus
                    // of "connected" is looked up as CONNECTED.
                    callStatusInfos.add(new CallStatusInfo(callStatus.get("callId").asText(),
                        CallStatus.valueOf(callStatus.get("callStatus").asText().toUpperCase(Locale.US)), callStatus.get("displayName").asText(), callStatus.get("callAddress").asText()));
                }
            }
            if (resultNode.has("maxNumberOfCalls")) {
                // The limit arrives as text, for example "3", which becomes 3 and replaces the
                // default of 999.
                maxNumOfCalls = Integer.parseInt(resultNode.get("maxNumberOfCalls").getTextValue());
                Log.v(LOG_TAG, "MaxNumberOfCalls: " + maxNumOfCalls);
            }
            return new GetCallStatusStatusResponse(Status.valueOf(status), callStatusInfos, maxNumOfCalls);
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    public static GetMuteStatusStatusResponse toGetMuteStatusResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        // false is used when the reply has no micMuted key.
        boolean micMuted = false;
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            ObjectNode resultNode = (ObjectNode) rootNode.get("result");
            if (resultNode.has("micMuted")) {
                // The cast expects micMuted as JSON text such as "true". A JSON boolean value is
                // not a TextNode, so the cast throws and the call ends in an IOException.
                TextNode muteNode = (TextNode) resultNode.get("micMuted");
                micMuted = Boolean.parseBoolean(muteNode.getTextValue());
            }
            return new GetMuteStatusStatusResponse(Status.valueOf(status), micMuted);
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    public static DisconnectAllStatusResponse toDisconnectAllResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            // Only the status is read; any result content in the reply is ignored.
            return new DisconnectAllStatusResponse(Status.valueOf(status));
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    /**
     * Builds one ContactSearchHit per entry in result.hits, keeping each entry's name and its list
     * of call addresses.
     */
    public static ContactSearchStatusResponse toContactSearchResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        List<ContactSearchHit> contacts = new ArrayList<ContactSearchHit>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            ObjectNode resultNode = (ObjectNode) rootNode.get("result");
            // totalHits is required, sent as text, and taken from the reply as it stands; it is
            // not computed from the number of entries in hits.
            int totalHits = Integer.parseInt(resultNode.get("totalHits").getTextValue());
            // hits is required. If the key is absent, the loop below iterates over null, throws,
            // and the call ends in an IOException.
            ArrayNode hits = (ArrayNode) resultNode.get("hits");
            // Each hit is stamped with the time of parsing, not a time taken from the reply.
            for (JsonNode hit : hits) {
                List<String> addresses = new ArrayList<String>();
                // callAddresses is required on every hit. The addresses keep the reply's order,
                // and numeric entries are turned into text by asText.
                for (JsonNode address : hit.get("callAddresses")) {
                    addresses.add(address.asText());
                }
                // Every parsed contact is tagged with ContactType.searchHit.
                contacts.add(new ContactSearchHit(hit.get("name").asText(), addresses, ContactType.searchHit, new Date()));
            }
            return new ContactSearchStatusResponse(Status.valueOf(status), totalHits, contacts);
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    /**
     * Returns only the parsed status, for replies whose result content the caller does not need.
     * An unknown status name fails here just as it does in the other translators.
     */
    public static Status toStatus(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            return Status.valueOf(status);
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    /**
     * Collects result.historicSnapshotIds as strings in reply order.
     */
    public static HistoricSnapshotsStatusResponse toHistoricSnapshotsResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        List<String> historicSnapshotIds = new ArrayList<String>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            ObjectNode resultNode = (ObjectNode) rootNode.get("result");
            // An absent key leaves the list empty rather than failing, but result itself is still
            // required.
            if (resultNode.has("historicSnapshotIds")) {
                ArrayNode hsIds = (ArrayNode) resultNode.get("historicSnapshotIds");
                for (JsonNode id : hsIds) {
                    historicSnapshotIds.add(id.asText());
                }
            }
            // The list handed over may be empty, never null.
            return new HistoricSnapshotsStatusResponse(Status.valueOf(status), historicSnapshotIds);
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    /**
     * Only the status is read from the reply to a present-image request.
     */
    public static PresentImageStatusResponse toPresentResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            return new PresentImageStatusResponse(Status.valueOf(status));
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    /**
     * Only the status is read from the reply to a stop-presentation request.
     */
    public static StopPresentationStatusResponse toStopPresentationResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            return new StopPresentationStatusResponse(Status.valueOf(status));
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    /**
     * Reads the same availability and content-share keys as the connection setup reply, but
     * directly from result rather than from result.systemInfo, using the same defaults.
     */
    public static ServiceAvailabilityResponse toServiceAvailabilityResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            ObjectNode resultNode = (ObjectNode) rootNode.get("result");
            JsonNode serviceAvailabilityNode = resultNode.get("serviceAvailability");
            final ServiceAvailability serviceAvailability = (serviceAvailabilityNode == null) ?
                    ServiceAvailability.AVAILABLE : ServiceAvailability.valueOf(serviceAvailabilityNode.getTextValue().toUpperCase(Locale.US));
            JsonNode contentFromClientEnabledNode = resultNode.get("contentShareFromClientEnabled");
            // As in the connection setup reply, an absent flag means enabled and a present flag
            // must be exactly "true". For example, "false" or "True" both give false.
            boolean contentShareFromClientEnabled = ((contentFromClientEnabledNode == null) || (contentFromClientEnabledNode.getTextValue().equals("true")));
            JsonNode contentShareToClientEnabledNode = resultNode.get("contentShareToClientEnabled");
            boolean contentShareToClientEnabled = ((contentShareToClientEnabledNode == null) || (contentShareToClientEnabledNode.getTextValue().equals("true")));
            JsonNode callControlEnabledNode = resultNode.get("callControlEnabled");
            boolean callControlEnabled = ((callControlEnabledNode == null) || (callControlEnabledNode.getTextValue().equals("true")));
            // The response carries the status and the three enablement flags.
            return new ServiceAvailabilityResponse(Status.valueOf(status), callControlEnabled, contentShareFromClientEnabled, contentShareToClientEnabled);
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }

    /**
     * Only the status is read from the reply to a single disconnect.
     */
    public static DisconnectStatusResponse toDisconnectResponse(String jsonString) throws IOException {
        Log.v(LOG_TAG, jsonString);
        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) mapper.readValue(jsonString, JsonNode.class);
            String status = rootNode.get("status").getTextValue();
            return new DisconnectStatusResponse(Status.valueOf(status));
        } catch (Exception e) {
            throw new IOException("Failed for json string <" + jsonString + ">", e);
        }
    }
}
