package com.cisco.proximity.client.protocol2.translators;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * JsonRequestTranslator is used to convert a command to a JSON string, which can
 * be passed to the Telepresence Endpoint. This class is not instantiated.
 * 
 */

public final class JsonRequestTranslator {

    /**
     * Static final reference to the JsonFactory instance.
     */
    private static final JsonFactory JSON_FACTORY =
        new JsonFactory();

    /**
     * Static final reference to the JsonNodeFactory instance.
     */
    private static final JsonNodeFactory JSON_NODE_FACTORY =
        JsonNodeFactory.instance;

    static {
        // writeTree hands node serialization to the generator's codec, and each generator takes
        // its codec from this factory when it is created. Without this line, writeTree in
        // toJsonString throws IllegalStateException. The static initializer runs once, before any
        // method here can create a generator.
        JSON_FACTORY.setCodec(new ObjectMapper());
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private JsonRequestTranslator() {
        // Intentionally nothing
    }

    /**
     * Constructs a JSON init connection request string. Example of the format if it is not easily
     * inferred from the code:
     * 
     * {
     * 		"request" : {
     * 			"initConnection": {
     * 				"displayName" : "Home Connect",
     * 				"deviceType" : "CISCOPHONE",
     * 				"ipAddress" : "10.10.10.10",
     * 				"macAddress" : "DE:PR:EC:AT:ED",
     * 				"version" : "2.0"
     * 		  }
     * 		},
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM"
     * }
     * 
     * @param token
     *            The security token.
     * @param displayName
     *            The display name. Can be anything.
     * @param version
     *            The version of telepresence software. (e.g. 1.0, 2.0)
     * @param deviceType
     *            The deviceType. (e.g. CISCOTV, CISCOPHONE)
     * @return The JSON init connection request string.
     */
    public static String toInitConnectionRequestString(final String token, final String displayName,
        final String version, final String deviceType) {

        // Only displayName, version and deviceType vary per call; ipAddress and macAddress are the
        // same fixed strings in every handshake.
        ObjectNode initConnection = JSON_NODE_FACTORY.objectNode();
        initConnection.put("displayName", displayName);
        initConnection.put("version", version);
        initConnection.put("deviceType", deviceType);
        initConnection.put("ipAddress", "10.10.10.10"); // fixed placeholder value
        initConnection.put("macAddress", "DE:PR:EC:AT:ED"); // fixed placeholder value

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("initConnection", initConnection);

        // This request carries a token but no sessionId field.
        ObjectNode root = JSON_NODE_FACTORY.objectNode();
        // ObjectNode keeps insertion order, so the serialized output lists token before request.
        root.put("token", token);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON call status request string. Example of the format if not easily inferred from the code:
     * 
     * {
     * 		"request" : {
     * 			"getCallStatus" : {
     * 		  }
     * 		},
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM"
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON call status request string.
     */
    public static String toCallStatusRequest(final String token, final String sessionId) {
        return toMethodNoArguments(token, sessionId, "getCallStatus");
    }

    /**
     * Constructs a JSON mute status request string. Example of the format if not easily inferred from the code:
     * 
     * {
     * 		"request" : {
     * 			"getMicMuteStatus" : {
     * 		  }
     * 		},
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM"
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON mute status request string.
     */
    public static String toMuteStatusRequest(final String token, final String sessionId) {
        return toMethodNoArguments(token, sessionId, "getMicMuteStatus");
    }

    /**
     * Constructs a JSON feedback request string. Example of the format if not easily inferred from the code:
     * 
     * {
     * 		"request" : {
     * 			"getFeedbackEvents" : {
     * 		  }
     * 		},
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM"
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON feedback request string.
     */
    public static String toGetFeedbackEventsRequestString(final String token, final String sessionId) {
        return toMethodNoArguments(token, sessionId, "getFeedbackEvents");
    }

    /**
     * Constructs a JSON dial request string. Example of the format if not easily inferred from the code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"dial" : {
     * 				"callAddress": "callAddressValue"
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @param address
     *            The address to call.
     * @return The JSON dial request string.
     */
    public static String toDialRequestString(final String token, final String sessionId, final String address) {

        ObjectNode dial = JSON_NODE_FACTORY.objectNode();
        // The address is written exactly as given, with no format check.
        dial.put("callAddress", address);

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("dial", dial);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON mute request string. Example of the format if not easily inferred from the code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"micMute": "true"
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @param mute
     *            Whether to mute.
     * @return The JSON mute request string.
     */
    public static String toMuteRequest(final String token, final String sessionId, final String mute) {
        // The check is exact and case-sensitive, so only "true" and "false" pass. "TRUE" or "
        // true" throw IllegalArgumentException, and a null mute throws NullPointerException from
        // equals before any JSON is built.
        if (!(mute.equals("true") || mute.equals("false"))) {
            throw new IllegalArgumentException("Mute must be either \"true\" or \"false\", not: " + mute);
        }

        ObjectNode requestNode =
            JSON_NODE_FACTORY.objectNode();
        // The flag goes out as a JSON string ("true" or "false"), not a JSON boolean. It sits
        // directly under request rather than inside a nested object.
        requestNode.put("micMute", mute);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON keep alive request string. Example of the format if not easily inferred from the code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"connectionKeepAlive": {
     * 				"timeout": 120
     * 			}
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @param seconds
     *            The number of seconds till timeout.
     * @return The JSON keep alive request string.
     */
    public static String toKeepAliveRequest(final String token, final String sessionId, final int seconds) {

        ObjectNode node = JSON_NODE_FACTORY.objectNode();
        // seconds is written as a JSON number, e.g. 120 gives "timeout" : 120. There is no range
        // check, so zero or negative values go out as given.
        node.put("timeout", seconds);

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("connectionKeepAlive", node);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON contact search request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"contactSearch": {
     * 				"searchString": "abc",
     * 				"maxHits": 20
     * 			}
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @param search
     *            The string to search for.
     * @return The JSON contact search request string.
     */
    public static String toContactSearchRequest(final String token, final String sessionId, final String search) {
        ObjectNode searchNode = JSON_NODE_FACTORY.objectNode();
        searchNode.put("searchString", search);
        // The hit limit is fixed at 20 and written as a JSON number; callers cannot change it.
        searchNode.put("maxHits", 20);

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("contactSearch", searchNode);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON system name request string. Example of the format if not easily inferred from the code:
     * 
     * {
     * 		"request": {
     * 			"getSystemName": {
     * 			}
     * 		}
     * }
     * 
     * @return The JSON system name request string.
     */
    public static String toSystemNameRequestString() {
        // The empty object is the whole payload; the key name alone says what is asked.
        ObjectNode getSystemName = JSON_NODE_FACTORY.objectNode();

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("getSystemName", getSystemName);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        // Only this request carries neither token nor sessionId, so it can be built before either
        // exists.
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON presentImage request string. Example of the format if not easily inferred from the code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"presentImage": {
     * 				"image": "abcdefghijklmnopqrstuvwxyz"
     * 			}
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @param imageString
     *            The image as a string.
     * @return The JSON present image request string.
     */
    public static String toPresentImageRequest(final String token, final String sessionId,
        final String imageString) {
        ObjectNode imageNode = JSON_NODE_FACTORY.objectNode();
        // The image string is embedded whole, so the returned string is at least as long as
        // imageString plus the envelope and the pretty-printing whitespace.
        imageNode.put("image", imageString);

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("presentImage", imageNode);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON stop presentation request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"stopPresentation" : {
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON stop presentation request string.
     */
    public static String toStopPresentationRequest(final String token, final String sessionId) {
        ObjectNode stopPresentation = JSON_NODE_FACTORY.objectNode();

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("stopPresentation", stopPresentation);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON disconnect all request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"disconnectAll" : {
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON disconnect all request string.
     */
    public static String toDisconnectAllRequestString(final String token, final String sessionId) {
        return toMethodNoArguments(token, sessionId, "disconnectAll");
    }

    /**
     * This method creates a json string with the method name, where the method takes no
     * arguments. Essentially a request to call a method with no inputs. The structure of the
     * string is as follows:
     * 
     * {
     * 		"request": {
     * 			methodName : {}
     * 		}
     * 		"token" : token,
     * 		"sessionId" : sessionId
     * }
     * 
     * @param token
     *            The token.
     * @param sessionId
     *            The session id.
     * @param methodName
     *            The name of the method.
     * @return The JSON request string.
     */
    private static String toMethodNoArguments(final String token, final String sessionId, final String methodName) {
        // An empty ObjectNode serializes as an empty object, giving "methodName" : { } in the
        // output.
        ObjectNode emptyArguments = JSON_NODE_FACTORY.objectNode();

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        // The method name becomes the JSON key exactly as given. It is not checked, so an empty or
        // misspelled name is sent unchanged.
        requestNode.put(methodName, emptyArguments);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        // Every no-argument request shares this envelope: token, then sessionId, then request, in
        // that output order.
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Helper method used to convert a JsonNode to a string.
     * 
     * @param jsonNode
     *            The JsonNode.
     * @return The JSON string, representative of the JsonNode.
     */
    private static String toJsonString(final JsonNode jsonNode) {
        try {
            // Each call gets a fresh writer and generator, so calls share no mutable state here;
            // only the configured factory is shared.
            final StringWriter stringWriter = new StringWriter();
            final JsonGenerator jsonGenerator = JSON_FACTORY.createJsonGenerator(stringWriter);
            // Output is pretty-printed across several lines with indentation rather than
            // compacted, so the receiver must accept whitespace and line breaks between tokens.
            jsonGenerator.useDefaultPrettyPrinter();
            jsonGenerator.writeTree(jsonNode);
            // close() flushes the generator's internal buffer into the StringWriter, so reading
            // the writer before this can return incomplete JSON. Closing also closes the
            // StringWriter, which has no effect on toString.
            jsonGenerator.close();
            return stringWriter.toString();
        } catch (IOException e) {
            // StringWriter does no real I/O, so the checked IOException is wrapped in an unchecked
            // one instead of being added to every public signature.
            throw new RuntimeException(e);
        }
    }

    /**
     * Constructs a JSON historic snapshot request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"getHistoricSnapshotIds" : {
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON historic snapshot request string.
     */
    public static String toHistoricSnapshotRequest(final String token, final String sessionId) {
        return toMethodNoArguments(token, sessionId, "getHistoricSnapshotIds");
    }

    /**
     * Constructs a JSON increase volume request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"increaseVolume" : {
     * 				"steps" : "5"
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON increase volume request string.
     */
    public static String toIncreaseVolumeRequest(final String token, final String sessionId) {
        ObjectNode node = JSON_NODE_FACTORY.objectNode();
        // The step count is fixed at 5 and written as the JSON string "5", unlike the numeric
        // timeout and maxHits fields. Callers cannot choose it.
        node.put("steps", "5");

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("increaseVolume", node);

        ObjectNode root = JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON decrease volume request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"decreaseVolume" : {
     * 				"steps" : "5"
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON decrease volume request string.
     */
    public static String toDecreaseVolumeRequest(final String token, final String sessionId) {
        ObjectNode node = JSON_NODE_FACTORY.objectNode();
        // Same fixed string "5" as in toIncreaseVolumeRequest, so both volume requests carry the
        // same step value.
        node.put("steps", "5");

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("decreaseVolume", node);

        ObjectNode root = JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON end connection request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"endConnection" : {
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON end connection request string.
     */
    public static String toEndConnectionRequest(final String token, final String sessionId) {
        // Built inline rather than through toMethodNoArguments, but it produces the same token,
        // sessionId, request structure.
        ObjectNode node = JSON_NODE_FACTORY.objectNode();

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("endConnection", node);

        ObjectNode root = JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON setVolume request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     *      "sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     *      "request" : {
     *         "setVolume" : "20"
     *      }
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @param volume
     *            The volume to set.
     *            
     * @return The JSON setVolume request string.
     */
    public static String toSetVolumeRequestString(final String token, final String sessionId,
        final String volume){
        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        // The volume sits directly under request as a string, not in a nested object. Range and
        // format are not checked, so "20" becomes "setVolume" : "20" and any other text goes out
        // unchanged.
        requestNode.put("setVolume", volume);
            
        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);  
    }

    /**
     * Constructs a JSON send DTMF request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     *      "sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     *      "request" : {
     *         "dtmfSend" : "1"
     *      }
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @param key
     *            The DTMF key to send.
     *            
     * @return The JSON send DTMF request string.
     */
    public static String toSendDTMFRequestString(final String token, final String sessionId,
        final String key){
        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        // The key is a single string placed directly under request with no validation; whatever
        // the caller passes is sent as is.
        requestNode.put("dtmfSend", key);
            
        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);  
    }

    /**
     * Constructs a JSON answer call request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"answerCall" : {
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON answer call request string.
     */
    public static String toAnswerCallRequestString(final String token, final String sessionId) {
        // Same structure as toMethodNoArguments would produce for "answerCall".
        ObjectNode answerCall = JSON_NODE_FACTORY.objectNode();

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("answerCall", answerCall);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON decline call request string. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"rejectCall" : {
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON decline call request string.
     */
    public static String toDeclineCallRequestString(final String token, final String sessionId) {
        // The key sent is rejectCall, although the method is named for declining; keep the key as
        // is when renaming anything here.
        ObjectNode rejectCall = JSON_NODE_FACTORY.objectNode();

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("rejectCall", rejectCall);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON service availability request. Example of the format if not easily inferred from the
     * code:
     * 
     * {
     * 		"token" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"sessionId" : "AABBCCDDEEFFGGHHIIJJKKLLMM",
     * 		"request": {
     * 			"getServiceAvailability" : {
     * 		  }
     * 		}
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @return The JSON service availability request string.
     */
    public static String toServiceAvailabilityRequest(final String token, final String sessionId) {
        // Same structure as toMethodNoArguments would produce for "getServiceAvailability".
        ObjectNode serviceAvailability = JSON_NODE_FACTORY.objectNode();

        ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
        requestNode.put("getServiceAvailability", serviceAvailability);

        ObjectNode root =
            JSON_NODE_FACTORY.objectNode();
        root.put("token", token);
        root.put("sessionId", sessionId);
        root.put("request", requestNode);

        return toJsonString(root);
    }

    /**
     * Constructs a JSON to disconnect a specific call request string. Example of the format if not easily inferred
     * from the code:
     * 
     * {
     * 		"token": "token",
     *      "sessionId": "sessionId",
     *      "request" : {
     *         "disconnect" : {
     *             "callId": "id"
     *         }
     *      }
     * }
     * 
     * @param token
     *            The security token.
     * @param sessionId
     *            The session id.
     * @param callId
     *            The id of the call
     * @return The JSON for disconnecting a call request string.
     */
	public static String toDisconnectRequestString(String token, String sessionId, String callId) {
		ObjectNode callIdNode = JSON_NODE_FACTORY.objectNode();
		// callId is written as a string exactly as given, with no format check.
		callIdNode.put("callId", callId);

		ObjectNode requestNode = JSON_NODE_FACTORY.objectNode();
		requestNode.put("disconnect", callIdNode);

		ObjectNode root =
	            JSON_NODE_FACTORY.objectNode();
	        root.put("token", token);
	        root.put("sessionId", sessionId);
	        root.put("request", requestNode);

	        return toJsonString(root);
	}
}
