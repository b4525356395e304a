// Stand-in for the build server's core (written for this project): small string, digest and file helpers.
package hudson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.apache.commons.io.FileUtils;

public final class Util {
    private static final String SAFE = "-_.~!$&'()*+,;=:@";

    private Util() {
    }

    public static String toHexString(byte[] data) {
        StringBuilder b = new StringBuilder(data.length * 2);
        for (byte d : data) b.append(String.format("%02x", d & 0xff));
        return b.toString();
    }

    /** MD5 of the UTF-8 bytes, as hex. */
    public static String getDigestOf(String text) {
        try {
            return toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void deleteRecursive(File f) throws IOException {
        if (f.exists()) FileUtils.forceDelete(f);
    }

    /** Percent-encodes (UTF-8) every character except letters, digits and -_.~!$&'()*+,;=:@ */
    public static String rawEncode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            // Unlike the core's rawEncode, which percent-encodes ~, ; and :, this stub keeps those
            // three characters as they are.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || SAFE.indexOf(c) >= 0) {
                b.append((char) c);
            } else {
                b.append(String.format("%%%02X", c & 0xff));
            }
        }
        return b.toString();
    }

    public static String fixNull(String s) {
        return s == null ? "" : s;
    }
}
