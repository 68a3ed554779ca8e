/*
 * Exercises the YaadUpdate plugin against a local UpdateServer under Robolectric. Each test starts
 * with a 150,000-byte APK published as version 2 in two pieces, then drives the plugin through
 * Host calls and checks the reply text. A test may republish or overwrite files in the served
 * folder to change what the plugin sees.
 */
package app.yaad.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    UpdateServer server;
    File dir;
    File apk;
    Host h;

    @Before
    public void publish() throws Exception {
        dir = Files.createTempDirectory("upd").toFile();
        apk = File.createTempFile("build", ".apk");
        // The fixed seed 7 gives the same bytes on every run; publish cuts them at (150000 + 1) /
        // 2 = 75000, giving app.apk.part0 and app.apk.part1 of 75,000 bytes each.
        byte[] b = new byte[150_000];
        new Random(7).nextBytes(b);
        Files.write(apk.toPath(), b);
        // Port 0 lets the system pick a free port, so url() asks port() for the real one.
        server = new UpdateServer(dir, 0);
        server.publish(apk, 2, "1.1", "fixes", 2);
        h = new Host().start();
    }

    @After
    public void stop() { server.stop(); }

    JSObject url() {
        JSObject o = new JSObject();
        o.put("url", "http://localhost:" + server.port() + "/manifest.json");
        return o;
    }

    @Test
    public void infoAndCheckCompareWithTheInstalledBuild() throws Exception {
        assertTrue(h.call("YaadUpdate", "info", new JSObject()).contains("\"versionCode\":1"));
        assertTrue(h.call("YaadUpdate", "check", url()).contains("\"available\":true"));
        // Republishing as versionCode 1 rewrites manifest.json in place; equal to the installed
        // code 1 asserted above, it no longer counts as available.
        server.publish(apk, 1, "1.0", "", 2);
        assertTrue(h.call("YaadUpdate", "check", url()).contains("\"available\":false"));
    }

    @Test
    public void downloadJoinsBothPiecesAndInstallNeedsPermission() throws Exception {
        String r = h.call("YaadUpdate", "download", url());
        assertTrue(r, r.contains("\"bytes\":150000"));
        // The recorded progress replies must include one reporting all 150,000 of 150,000 bytes.
        assertTrue(h.replies.toString().contains("\"done\":150000,\"total\":150000"));
        JSObject code = new JSObject();
        code.put("versionCode", 2);
        String inst = h.call("YaadUpdate", "install", code);
        assertTrue(inst, inst.contains("\"needsSettings\":true"));
        h.call("YaadUpdate", "openSettings", new JSObject());
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(h.app).getNextStartedActivity().getAction());
    }

    @Test
    public void aCorruptedPieceIsRejected() throws Exception {
        // Overwriting the second piece with three bytes leaves the manifest's size and SHA-256 for
        // it unchanged, so the piece no longer matches them.
        Files.write(new File(dir, "app.apk.part1").toPath(), new byte[] {1, 2, 3});
        assertTrue(h.call("YaadUpdate", "download", url()).contains("\"code\":\"bad_piece\""));
    }

    @Test
    public void theDebugReceiverLogsEachStage() throws Exception {
        h.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        h.app.sendBroadcast(new Intent(h.app, UpdateTestReceiver.class)
            .putExtra("url", url().getString("url")).putExtra("install", false));
        String log = "";
        // Polls at most 200 times at 50 ms, about ten seconds, running queued main-looper work
        // each round, until the YaadUpd log shows VERIFIED.
        for (int i = 0; i < 200 && !log.contains("VERIFIED"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            log = ShadowLog.getLogsForTag("YaadUpd").toString();
        }
        assertTrue(log, log.contains("MANIFEST code=2") && log.contains("PROGRESS") && log.contains("bytes=150000"));
    }
}
