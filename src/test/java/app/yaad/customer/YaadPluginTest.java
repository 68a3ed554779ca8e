/*
 * Checks the Yaad plugin through Host calls under Robolectric: saving and removing reminders,
 * counting water, rejecting calls without input, handing a shared image to the page, and test
 * rings. Each test starts its own Host and reads the JSON text of the replies.
 */
package app.yaad.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YaadPluginTest {
    static JSObject reminder(String id, long at) throws Exception {
        // The id is spliced into the JSON text as it is, so it must not contain quotes.
        return new JSObject("{\"reminder\":{\"id\":\"" + id + "\",\"title\":\"Dawa\",\"at\":" + at + "}}");
    }

    @Test
    public void savedRemindersAreArmedListedAndRemoved() throws Exception {
        Host h = new Host().start();
        // One hour ahead, so the reminder lies in the future when it is put.
        long at = System.currentTimeMillis() + 3_600_000L;
        assertTrue(h.call("Yaad", "put", reminder("a", at)).contains("\"due\":" + at));
        h.call("Yaad", "put", reminder("b", at + 60_000L));
        // Two distinct ids give two armed entries; removing "a" below leaves one.
        assertEquals(2, h.armed());
        assertTrue(h.call("Yaad", "ids", new JSObject()).contains("[\"a\",\"b\"]"));
        h.call("Yaad", "remove", new JSObject("{\"id\":\"a\"}"));
        assertEquals(1, h.armed());
        assertTrue(h.call("Yaad", "ids", new JSObject()).contains("[\"b\"]"));
    }

    @Test
    public void waterCountsGlassesUpAndDown() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "waterAdd", new JSObject("{\"sign\":1}"));
        h.call("Yaad", "waterAdd", new JSObject("{\"sign\":1}"));
        // Two ups and one down: 1 + 1 - 1 = 1 glass.
        assertTrue(h.call("Yaad", "waterAdd", new JSObject("{\"sign\":-1}")).contains("\"count\":1"));
    }

    @Test
    public void callsWithoutTheirInputAreRejected() {
        Host h = new Host().start();
        // Each listed method, given an empty object, must reply with the error code "missing".
        for (String m : new String[] {"put", "remove", "testRing", "putSettings", "waterAdd", "neendRecord"}) {
            assertTrue(m, h.call("Yaad", m, new JSObject()).contains("\"code\":\"missing\""));
        }
    }

    @Test
    public void aSharedImageReachesThePageOnce() throws Exception {
        Host h = new Host().start();
        File png = File.createTempFile("shot", ".png");
        Files.write(png.toPath(), new byte[] {1, 2, 3});
        h.main.handle(new android.content.Intent(android.content.Intent.ACTION_SEND).setType("image/png")
            .putExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(png)));
        assertTrue(h.replies.toString().contains("addListener resolve {\"shared\":true"));
        // The file holds bytes 1, 2, 3, which base64-encode to AQID after the data URL's
        // ";base64," marker.
        assertTrue(h.call("Yaad", "takeShared", new JSObject()).contains(";base64,AQID"));
        String again = h.call("Yaad", "takeShared", new JSObject());
        // A second take resolves with an empty object, so the image is handed over only once.
        assertTrue(again, again.endsWith("resolve {}"));
    }

    @Test
    public void testRingFiresTheTestRecordOnTheCallScreen() throws Exception {
        Host h = new Host().start();
        // With a delay of 1 and the call style, fireNext must find something to fire and exactly
        // one notification must result.
        h.call("Yaad", "testRing", new JSObject("{\"delay\":1,\"reminder\":{\"title\":\"Test\",\"style\":\"call\"}}"));
        assertTrue(h.fireNext());
        assertEquals(1, h.notifications().size());
    }
}
