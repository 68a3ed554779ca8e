/*
 * Smoke tests that MainActivity builds with its Capacitor bridge and both plugins registered. They
 * also check that each raw resource resolves by name, through getIdentifier, to the same id as its
 * R.raw field.
 */
package app.yaad.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityLoadsTheBridgeAndBothPlugins() {
        android.content.pm.PackageInfo web = new android.content.pm.PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "120.0";
        // A WebView package with a version is set before the activity is built.
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(web);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.getBridge().getPlugin("Yaad"));
        assertNotNull(a.getBridge().getPlugin("YaadUpdate"));
        // Loading the plugin sets its static instance.
        assertNotNull(YaadPlugin.instance);
    }

    @Test
    public void everyToneAndVoiceClipResolvesToItsRJavaId() throws Exception {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // Each R.raw field is checked, and its name is the failure message.
        for (java.lang.reflect.Field f : R.raw.class.getFields()) {
            assertEquals(f.getName(), f.getInt(null),
                c.getResources().getIdentifier(f.getName(), "raw", c.getPackageName()));
        }
    }
}
