/*
 * Capacitor plugin "YaadUpdate" that exposes update actions to JavaScript. check and download run
 * on one background thread, so calls queue in order and the bridge thread is not blocked. download
 * fetches the manifest again and refuses builds that are not newer. It then fetches the APK
 * through UpdateCore, emitting "yaadUpdateProgress" events, and resolves with the versionCode.
 * install expects that versionCode back, finds the file with UpdateCore.apkFor, and either opens
 * the system installer or resolves needsSettings so JS can call openSettings.
 */
package app.yaad.customer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "YaadUpdate")
public class UpdatePlugin extends Plugin {

    /**
     * Single thread: a download requested while a check is running waits for the check to finish.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();

    /** A non-empty url from JS wins; otherwise the value baked into resources. */
    String manifestUrl(PluginCall call) {
        String u = call.getString("url");
        // An empty or absent "url" falls back to R.string.yaad_update_url, so JS only passes a URL
        // to override it.
        return (u == null || u.isEmpty()) ? getContext().getString(R.string.yaad_update_url) : u;
    }

    static long installedCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // API 28 and later report the full long version code; older versions only have the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            // On any failure the installed code is 0, so every positive remote code counts as
            // newer.
            return 0;
        }
    }

    @PluginMethod
    public void info(PluginCall call) {
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            JSObject r = new JSObject();
            r.put("versionName", pi.versionName);
            r.put("versionCode", installedCode(getContext()));
            r.put("canInstall", UpdateCore.canInstall(getContext()));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("info", "info");
        }
    }

    @PluginMethod
    public void check(PluginCall call) {
        String url = manifestUrl(call);
        exec.execute(() -> {
            try {
                JSONObject m = UpdateCore.fetchManifest(url);
                // A manifest without versionCode reads as 0, and isNewer never reports 0 as newer,
                // so such a manifest is never "available".
                long code = m.optLong("versionCode", 0);
                JSObject r = new JSObject();
                r.put("available", UpdateMath.isNewer(code, installedCode(getContext())));
                // Prefers "versionName", then "version", then an empty string.
                r.put("versionName", m.optString("versionName", m.optString("version", "")));
                r.put("versionCode", code);
                r.put("notes", m.optString("notes", ""));
                r.put("size", m.optLong("size", 0));
                call.resolve(r);
            } catch (UpdateCore.UpdateException e) {
                call.reject(e.getMessage(), e.code);
            }
        });
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = manifestUrl(call);
        exec.execute(() -> {
            try {
                JSONObject m = UpdateCore.fetchManifest(url);
                long code = m.optLong("versionCode", 0);
                // Checked here as well as in check so that a direct download call cannot fetch the
                // same or an older build.
                if (!UpdateMath.isNewer(code, installedCode(getContext()))) {
                    call.reject("not newer", "not_newer");
                    return;
                }
                File apk = UpdateCore.fetchAll(getContext(), url, m,
                        (done, total) -> {
                            JSObject p = new JSObject();
                            p.put("done", done);
                            p.put("total", total);
                            // One event per progress callback, carrying the bytes done and the
                            // total, for JS listeners to drive a progress bar.
                            notifyListeners("yaadUpdateProgress", p);
                        });
                JSObject r = new JSObject();
                r.put("ok", true);
                r.put("versionCode", code);
                // The size of the fetched file on disk.
                r.put("bytes", apk.length());
                call.resolve(r);
            } catch (UpdateCore.UpdateException e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                call.reject("failed", "failed");
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        // Defaults to 0 when JS omits the value, which the next check rejects as "missing".
        // optLong also reads the Integer that a small number from the page parses to.
        long code = call.getData().optLong("versionCode", 0L);
        File apk = UpdateCore.apkFor(getContext(), code);
        if (code <= 0 || !apk.exists()) { call.reject("nothing downloaded", "missing"); return; }
        // Lacking install permission is resolved, not rejected, so JS can tell it apart from a
        // failure and offer openSettings.
        if (!UpdateCore.canInstall(getContext())) {
            JSObject r = new JSObject();
            r.put("needsSettings", true);
            call.resolve(r);
            return;
        }
        try {
            // Started from the activity so the installer opens over the app.
            getActivity().startActivity(UpdateCore.installIntent(getContext(), apk));
            JSObject r = new JSObject();
            r.put("opened", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("installer", "installer");
        }
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            getActivity().startActivity(UpdateCore.unknownSourcesIntent(getContext()));
            call.resolve();
        } catch (Exception e) {
            call.reject("settings", "settings");
        }
    }
}
