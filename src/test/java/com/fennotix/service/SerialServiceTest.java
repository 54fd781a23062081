/*
 * Sends bytes through RadarPort's named pipe to a real SerialService and checks the statuses its
 * bound callback reports, one per decoded frame, in order. Each test gets a new pipe and service,
 * registers a listener that queues statuses, and closes both afterward. Reads have timeouts: next
 * waits up to 5 s for one status, and none asserts that nothing arrives within 700 ms. The frames
 * cover the 0x55 status pair, the 0x68 key and payload form with text XORed by encode, forms
 * without the 0x68 marker, and test mode. Going by the frame comments, K reports 2, Ka reports 3,
 * CON reports 1, and no band reports 0.
 */
package com.fennotix.service;

import com.fennotix.common.RadarConfig;
import com.fennotix.launcher.NoExit;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.fennotix.service.RadarPort.cat;
import static com.fennotix.service.RadarPort.encode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SerialService's decoding of what the detector sends, as a bound client's callback receives it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class SerialServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RadarPort port;
    /**
     * Callbacks come from the service's thread; a blocking queue lets the test thread wait for
     * them with a timeout.
     */
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void noExit() {
        NoExit.install();
    }

    @Before
    public void bind() throws Exception {
        port = new RadarPort(tmp.getRoot());
        // The binder from onBind is turned into the remote interface as a client would get it, and
        // the listener then gets every status change.
        RadarRemote.RadarRemoteStub.asInterface(port.service.onBind(null)).registerCallback(new RadarCallback.Listener() {
            @Override
            public void onStart(int code) {
            }

            @Override
            public void onStatusChanged(int status) {
                statuses.add(status);
            }
        });
    }

    @After
    public void unbind() throws Exception {
        // Calls the service's onDestroy, then closes the detector's end of the pipe.
        port.close();
        // testMode is static and outlives the test in the shared sandbox; testModeFrames sets it
        // true.
        RadarConfig.testMode = false;
    }

    /** The status the next frame gave. */
    private int next() throws InterruptedException {
        Integer status = statuses.poll(5, TimeUnit.SECONDS);
        assertTrue("no status reported", status != null);
        return status;
    }

    /** Asserts that what was sent so far gives no further status. */
    private void none() throws InterruptedException {
        // A status arriving late would shift every later next(), so nothing at all may arrive in
        // the window.
        assertNull(statuses.poll(700, TimeUnit.MILLISECONDS));
    }

    @Test
    public void statusPairs() throws Exception {
        port.frame(0x55, 0xAA);          // first connect: alerts on, nobody told
        port.frame(0x55, 0xAA);          // later connect: falls through with nothing
        port.frame(0x0A, 0x55);          // K, status byte first
        port.frame(0x55, 0x1A);          // Ka
        port.frame(0x55, 0x33);          // unknown status byte
        port.frame(0x00, 0x00, 0x55, 0x0A, 0x55, 0xDA);   // pairs further on: the last one decides
        // Six frames give five statuses: the first connect reports none, so this 0 is from the
        // second connect frame.
        assertEquals(0, next());
        assertTrue(RadarConfig.radarDataReceived);
        assertEquals(2, next());
        assertEquals(3, next());
        assertEquals(0, next());
        assertEquals(3, next());
        port.raw(0x55, 0x0A, 0x55);      // under 4 bytes: not parsed
        // A read under 4 bytes is not parsed as a pair, yet it still reports 0.
        assertEquals(0, next());
    }

    @Test
    public void keyAndPayloadFrames() throws Exception {
        // The byte after 0x68 is the payload length: the 10 characters of this text make 0x0A.
        // With key 0xFF, 'P' (0x50) at index 0 is sent as 0xAF.
        port.frame(cat(new int[] {0x68, 0x0A}, encode("PDRD K 1 C", 0xFF, 0xFF)));   // key 0xFF until one arrives
        port.frame(0x68, 0x02, 0x12, 0x34);                                           // key frame: alerts on
        port.frame(cat(new int[] {0x68, 0x0A}, encode("PDRD KA 2C", 0x12, 0x34)));
        port.frame(cat(new int[] {0x68, 0x0A}, encode("PDRD KA 2C", 0xFF, 0xFF)));   // old key: no band
        port.frame(cat(new int[] {0x68, 0x08}, encode("PDRD CON", 0x12, 0x34)));
        port.frame(cat(new int[] {0x68, 0x09}, encode("PDRD KA 0", 0x12, 0x34)));
        port.frame(0x68, 0x05, 0x50, 0x44);                                           // unknown length byte
        // This is from the first frame; the key frame after it reports nothing, so 3 is the next
        // value, from the Ka frame.
        assertEquals(2, next());
        assertEquals(3, next());
        assertTrue(RadarConfig.radarDataReceived);
        assertEquals(0, next());
        assertEquals(1, next());
        assertEquals(3, next());
        assertEquals(0, next());
        // The length 0x0A promises 10 payload bytes but only 6 follow, with no padding, so nothing
        // is reported.
        port.raw(cat(new int[] {0x68, 0x0A}, encode("PDRD K", 0x12, 0x34)));         // payload cut short
        none();
    }

    @Test
    public void markerFormsAndSearchedFrames() throws Exception {
        // Without the 0x68 marker the first byte is the length itself: 0x02 carries the key bytes
        // 0x56 and 0x78.
        port.frame(0x02, 0x56, 0x78);                                                 // key frame: alerts on
        port.frame(cat(new int[] {0x0A}, encode("PDRD CON C", 0x56, 0x78)));
        port.frame(cat(new int[] {0x08}, encode("PDRD K 0", 0x56, 0x78)));
        port.frame(0x00, 0x68, 0x02, 0x9A, 0xBC);                                     // key found further on
        port.frame(cat(cat(new int[] {0x00, 0x68, 0x08}, encode("PDRD K 2", 0x9A, 0xBC)), 0x00));
        // The key frame reports nothing, so the first status, 1, comes from the CON frame.
        assertEquals(1, next());
        assertTrue(RadarConfig.radarDataReceived);
        assertEquals(2, next());
        assertEquals(2, next());
        port.raw(cat(new int[] {0x08}, encode("PDRD K", 0x9A, 0xBC)));               // payload cut short
        none();
        // 3 marker bytes plus 8 of text make 11, under the 12 the service reads at once, so the
        // frame is not searched and reports 0.
        port.raw(cat(new int[] {0x00, 0x68, 0x08}, encode("PDRD K 2", 0x9A, 0xBC)));   // 11 bytes: not searched
        assertEquals(0, next());
    }

    @Test
    public void testModeFrames() throws Exception {
        RadarConfig.testMode = true;
        // In test mode this single byte reports no status, but it still sets radarDataReceived.
        port.raw(0x57);                                                               // status: alerts on
        none();
        assertTrue(RadarConfig.radarDataReceived);
        port.raw(cat(new int[] {0x00, 0x68, 0x0A}, encode("PDRD K 0 C", 0xFF, 0xFF)));
        assertEquals(2, next());
        // 1 length byte plus 10 of text, 11 bytes without the marker, still decodes with the
        // default key 0xFF.
        port.raw(cat(new int[] {0x0A}, encode("PDRD KA 1C", 0xFF, 0xFF)));           // 11 bytes
        assertEquals(3, next());
        // Twelve bytes with the marker set the key to 0x11, 0x22 for the next frame, which decodes
        // to 1.
        port.raw(0x68, 0x02, 0x11, 0x22, 0, 0, 0, 0, 0, 0, 0, 0);                     // key frame
        none();
        port.raw(cat(new int[] {0x0A}, encode("PDRD CON C", 0x11, 0x22)));
        assertEquals(1, next());
        // An 11-byte key frame without the marker replaces the key with 0x33, 0x44.
        port.raw(0x02, 0x33, 0x44, 0, 0, 0, 0, 0, 0, 0, 0);                           // 11-byte key frame
        none();
        port.raw(cat(new int[] {0x0A}, encode("PDRD K 2 C", 0x33, 0x44)));
        assertEquals(2, next());
        // Twelve zero bytes hold no payload marker and report 0.
        port.raw(new int[12]);                                                        // no payload marker
        assertEquals(0, next());
    }
}
