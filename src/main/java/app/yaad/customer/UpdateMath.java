/*
 * Pure helpers for the update flow, with no shared state. compareVersion splits two version
 * strings at the dots and compares the leading integer of each part in turn. The sha256Hex
 * overloads hash a file, streamed in 64 KB blocks, or a byte array, and turn the digest into
 * lowercase hex through hex. join concatenates downloaded pieces into one file in list order.
 * isNewer is the strict build-number test that the plugin and its callers use to decide whether an
 * update is offered.
 */
package app.yaad.customer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Pure, Android-free update logic: version comparison, checksums and joining
 * of downloaded pieces.
 */
public final class UpdateMath {

    private UpdateMath() {}

    /**
     * Numeric comparison of version strings by their dot parts ("1.3.10" > "1.3.9",
     * "1.3" == "1.3.0"). Non-numeric parts count as 0. Returns -1/0/1.
     */
    public static int compareVersion(String a, String b) {
        String[] pa = (a == null ? "" : a.trim()).split("\\.");
        String[] pb = (b == null ? "" : b.trim()).split("\\.");
        // A missing trailing part counts as 0. So for "1.3" against "1.3.0", len is 3, the third
        // step compares 0 with 0, and the result is 0.
        int len = Math.max(pa.length, pb.length);
        for (int i = 0; i < len; i++) {
            int na = i < pa.length ? numPart(pa[i]) : 0;
            int nb = i < pb.length ? numPart(pb[i]) : 0;
            // The first differing part decides. For "1.3.10" against "1.3.9", step 2 compares 10
            // with 9 and returns 1.
            if (na != nb) return na < nb ? -1 : 1;
        }
        return 0;
    }

    /** Leading integer of a part ("12abc" -> 12, "x" -> 0), lightly capped. */
    static int numPart(String s) {
        int n = 0;
        boolean any = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') break;
            n = n * 10 + (c - '0');
            any = true;
            // Once the value exceeds the cap it is pinned, so any longer number compares equal to
            // it. For "123456789", the ninth digit gives 123456789, which is above 100,000,000, so
            // 100,000,000 is returned.
            if (n > 100_000_000) return 100_000_000; // avoid overflow on pathological input
        }
        return any ? n : 0;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Masking with 0xff maps the signed byte to 0..255, so -1 prints as "ff" and every byte
        // gives exactly two characters.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    public static String sha256Hex(File f) throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }
    }

    public static String sha256Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is mandatory on every JVM
        }
    }

    /**
     * Joins the pieces, in order, into {@code out}.
     * @return total bytes written
     */
    public static long join(List<File> pieces, File out) throws IOException {
        long total = 0;
        // Opening out creates it or truncates it, so a stale earlier join never leaves trailing
        // bytes. An empty list yields an empty file and 0.
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            for (File p : pieces) {
                try (InputStream is = new FileInputStream(p)) {
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        total += n;
                    }
                }
            }
        }
        return total;
    }

    /** Strictly newer build number only. */
    public static boolean isNewer(long remote, long installed) {
        // Equal codes give false, so the build already installed is never offered again.
        return remote > installed;
    }
}
