/*
 * Records the device step counter into SharedPreferences and reports it as JSON. ensure registers
 * a single shared listener once the sensor exists and permission is not denied. The listener then
 * writes each cumulative reading and its timestamp to the "yaad_steps" file. state calls ensure
 * first and then reports sensor presence, permission state and the last stored reading. Every
 * failure is swallowed, so callers get partial or default data rather than an exception.
 */
package app.yaad.customer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import org.json.JSONObject;

public class Steps implements SensorEventListener {
    private static Steps instance;
    private static boolean listening;
    private Context ctx;

    /**
     * Holds the application context, so the long-lived singleton keeps no reference to an
     * Activity.
     */
    private Steps(Context c) {
        ctx = c.getApplicationContext();
    }

    static void ensure(Context c) {
        if (listening) return;
        try {
            Sensor s = sensor(c);
            if (s == null) return;
            if ("denied".equals(permState(c))) return;
            SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) return;
            if (instance == null) instance = new Steps(c);
            // The flag takes the registration result, so a failed attempt is retried on the next
            // ensure call. A max report latency of 0 asks for readings without batching.
            listening = sm.registerListener(instance, s,
                SensorManager.SENSOR_DELAY_UI, 0);
        } catch (Exception ignored) {}
    }

    static String permState(Context c) {
        // Before API 29 step counting needs no runtime permission, hence "na".
        if (Build.VERSION.SDK_INT < 29) return "na";
        if (c.checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED) return "granted";
        return "denied";
    }

    private static Sensor sensor(Context c) {
        try {
            SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
            return (sm == null) ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        } catch (Exception e) { return null; }
    }

    static JSONObject state(Context c) {
        ensure(c);
        JSONObject o = new JSONObject();
        try {
            o.put("hasSensor", sensor(c) != null);
            o.put("perm", permState(c));
            SharedPreferences p = c.getSharedPreferences("yaad_steps", Context.MODE_PRIVATE);
            // A total of -1 means no reading has been stored yet.
            o.put("total", p.getLong("total", -1));
            o.put("ts", p.getLong("ts", 0));
        } catch (Exception ignored) {}
        return o;
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}
    @Override public void onSensorChanged(SensorEvent e) {
        try {
            if (e.values == null || e.values.length == 0) return;
            // TYPE_STEP_COUNTER reports steps since the last reboot, not steps per day.
            long total = (long) e.values[0];
            ctx.getSharedPreferences("yaad_steps", Context.MODE_PRIVATE)
                .edit().putLong("total", total)
                .putLong("ts", System.currentTimeMillis())
                .apply();
        } catch (Exception ignored) {}
    }
}
