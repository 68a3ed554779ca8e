/*
 * Debug-only broadcast hook that runs the same manifest fetch, APK fetch and install steps as the
 * plugin, logging each stage under the tag "YaadUpd" so a test can follow it in logcat. Unlike the
 * plugin's download, it does not compare versionCode with the installed build before fetching.
 */
package app.yaad.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

/**
 * Broadcast hook for testing the update flow end to end (extras: "url", "install").
 * Does nothing unless the app is debuggable.
 */
public class UpdateTestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Every broadcast is ignored unless the app is debuggable.
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        String url = intent.getStringExtra("url") != null
                ? intent.getStringExtra("url") : ctx.getString(R.string.yaad_update_url);
        // Installing is on unless the sender passes install=false.
        boolean install = intent.getBooleanExtra("install", true);
        // goAsync keeps the broadcast alive while the worker thread does network work; the finally
        // block calls finish on every path.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                JSONObject m = UpdateCore.fetchManifest(url);
                Log.i("YaadUpd", "MANIFEST code=" + m.optLong("versionCode")
                        + " name=" + m.optString("versionName"));
                File apk = UpdateCore.fetchAll(ctx, url, m,
                        (d, t) -> Log.i("YaadUpd", "PROGRESS " + d + "/" + t));
                Log.i("YaadUpd", "VERIFIED " + apk.getAbsolutePath() + " bytes=" + apk.length());
                if (install) {
                    if (!UpdateCore.canInstall(ctx)) {
                        Log.i("YaadUpd", "NEEDS_SETTINGS");
                        // Without install permission, the unknown-sources settings screen is
                        // opened instead of the installer.
                        ctx.startActivity(UpdateCore.unknownSourcesIntent(ctx));
                    } else {
                        ctx.startActivity(UpdateCore.installIntent(ctx, apk));
                        Log.i("YaadUpd", "INSTALLER_OPENED");
                    }
                }
            } catch (UpdateCore.UpdateException e) {
                Log.i("YaadUpd", "FAIL " + e.code + " " + e.getMessage());
            } catch (Exception e) {
                Log.i("YaadUpd", "FAIL failed " + e);
            } finally {
                pr.finish();
            }
        }).start();
    }
}
