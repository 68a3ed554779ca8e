/*
 * Stand-in for the app's update server (outside code that can't be had here). It serves one
 * folder over HTTP on a port of this machine: publish splits a given APK into pieces in that
 * folder and writes manifest.json (versionCode, versionName, notes, size, sha256, pieces) with
 * sizes and SHA-256 computed from the real bytes, as UpdateCore.fetchAll reads them.
 * Run: java updateserver.UpdateServer <folder> <port> [<apk> <versionCode> <versionName> <pieces>]
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

public class UpdateServer {
    final File dir;
    final HttpServer http;

    public UpdateServer(File dir, int port) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        http.start();
    }

    /** Splits apk into the given number of pieces and writes manifest.json beside them. */
    public void publish(File apk, long versionCode, String versionName, String notes, int pieces)
            throws Exception {
        byte[] all = Files.readAllBytes(apk.toPath());
        int per = (all.length + pieces - 1) / pieces;
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < pieces; i++) {
            byte[] part = Arrays.copyOfRange(all, Math.min(i * per, all.length), Math.min((i + 1) * per, all.length));
            String name = "app.apk.part" + i;
            Files.write(new File(dir, name).toPath(), part);
            if (i > 0) list.append(',');
            list.append("{\"file\":\"").append(name).append("\",\"size\":").append(part.length)
                .append(",\"sha256\":\"").append(sha256(part)).append("\"}");
        }
        String m = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
            + "\",\"notes\":\"" + notes + "\",\"size\":" + all.length + ",\"sha256\":\""
            + sha256(all) + "\",\"pieces\":[" + list + "]}";
        Files.write(new File(dir, "manifest.json").toPath(), m.getBytes(StandardCharsets.UTF_8));
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    public static void main(String[] a) throws Exception {
        UpdateServer s = new UpdateServer(new File(a[0]), Integer.parseInt(a[1]));
        if (a.length >= 6) s.publish(new File(a[2]), Long.parseLong(a[3]), a[4], "", Integer.parseInt(a[5]));
        System.out.println("serving " + a[0] + " on http://localhost:" + a[1] + "/manifest.json");
    }
}
