/*
 * Tests AndroidPairing's hex decoding and its token handling while listening. The ultrasound.token
 * system property serves as the heard token. A listener records detections in a thread-safe list
 * that waitFor polls, because detections arrive asynchronously.
 */
package com.cisco.alto.client.pairing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AndroidPairingTest {

    private final AndroidPairing pairing = new AndroidPairing();
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Clearing the token and stopping the pairing keep one test's state from reaching the
        // next.
        System.clearProperty("ultrasound.token");
        pairing.stopAndWait();
    }

    @Test
    public void twoHexDigitsMakeOneByte() {
        // Each pair of hex digits, in either case, makes one byte, and values above 127 wrap. For
        // example c0 is 192, stored as 192 minus 256, which is -64. An empty string gives an empty
        // array.
        assertArrayEquals(new byte[] {-64, -88, 1, 1}, AndroidPairing.hexStringToByteArray("c0a80101"));
        assertArrayEquals(new byte[] {127, 0, 0, 1, (byte) 0xab, (byte) 0xcd}, AndroidPairing.hexStringToByteArray("7F000001ABcd"));
        assertEquals(0, AndroidPairing.hexStringToByteArray("").length);
    }

    @Test
    public void aHeardTokenSplitsIntoAddressAndLowerCaseCodeWhileListening() throws Exception {
        pairing.start(new UltrasoundMessageListener() {
            @Override
            public void detectedMessage(String ip, String pin) {
                heard.add(ip + " " + pin);
            }

            @Override
            public void recorderNotInitialized() {
            }

            @Override
            public void sparkDetected() {
                heard.add("spark");
            }
        });
        // The first eight hex digits become the four address bytes, and the rest is reported as a
        // lower-cased code, so ABCD comes out as abcd.
        System.setProperty("ultrasound.token", "c0a80101ABCD");
        assertTrue(waitFor("192.168.1.1 abcd"));
        // This token triggers sparkDetected instead of detectedMessage.
        System.setProperty("ultrasound.token", "SPARK");
        assertTrue(waitFor("spark"));

        pairing.stopAndWait();
        heard.clear();
        System.setProperty("ultrasound.token", "7f00000112");
        // After stopAndWait, feeding audio reports nothing, even with a well-formed token set.
        pairing.audioDataAvailable(FloatBuffer.allocate(1));
        assertEquals("[]", heard.toString());
    }

    private boolean waitFor(String message) throws InterruptedException {
        // Polls every 20 ms for up to five seconds, then checks once more.
        long end = System.currentTimeMillis() + 5000;
        while (!heard.contains(message) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return heard.contains(message);
    }
}
