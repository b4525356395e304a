// Working replacement of the update-center data library (written for this project): a versioned file with its digests and checksum files.
package com.cloudbees.jenkins.updates.data;

import com.cloudbees.jenkins.updates.versioning.VersionNumber;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.json.JSONObject;

public abstract class VersionEntry {
    private static final Logger LOGGER = Logger.getLogger(VersionEntry.class.getName());

    private final String version;
    private final String url;
    private final String sha1;
    private final String sha256;
    private final String sha512;

    protected VersionEntry(String version, String url, String sha1, String sha256, String sha512) {
        this.version = version;
        this.url = url;
        this.sha1 = sha1;
        this.sha256 = sha256;
        this.sha512 = sha512;
    }

    public String getVersion() {
        return version;
    }

    public VersionNumber getVersionNumber() {
        return version == null || version.isBlank() ? null : new VersionNumber(version);
    }

    public String getUrl() {
        return url;
    }

    public String getSha1() {
        return sha1;
    }

    public String getSha256() {
        return sha256;
    }

    public String getSha512() {
        return sha512;
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        put(o, "version", version);
        put(o, "url", url);
        put(o, "sha1", sha1);
        put(o, "sha256", sha256);
        put(o, "sha512", sha512);
        return o;
    }

    protected static void put(JSONObject o, String key, String value) {
        if (value != null) {
            o.put(key, value);
        }
    }

    /** SHA-1, SHA-256 and SHA-512 of the file, each in standard base64. */
    protected static String[] digestsOf(File f) throws IOException {
        MessageDigest[] mds;
        try {
            mds = new MessageDigest[]{MessageDigest.getInstance("SHA-1"), MessageDigest.getInstance("SHA-256"),
                    MessageDigest.getInstance("SHA-512")};
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buf = new byte[8192];
        try (InputStream in = Files.newInputStream(f.toPath())) {
            for (int n; (n = in.read(buf)) > 0; ) {
                for (MessageDigest md : mds) {
                    md.update(buf, 0, n);
                }
            }
        }
        String[] r = new String[mds.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = Base64.getEncoder().encodeToString(mds[i].digest());
        }
        return r;
    }

    public static void saveSHA1ChecksumFor(File f, String sha1, boolean overwrite) {
        save(new File(f.getPath() + ".sha1"), sha1, overwrite);
    }

    public static void saveSHA256ChecksumFor(File f, String sha256, boolean overwrite) {
        save(new File(f.getPath() + ".sha256"), sha256, overwrite);
    }

    public static void saveSHA512ChecksumFor(File f, String sha512, boolean overwrite) {
        save(new File(f.getPath() + ".sha512"), sha512, overwrite);
    }

    private static void save(File target, String digest, boolean overwrite) {
        if (digest == null || (!overwrite && target.exists())) {
            return;
        }
        try {
            Files.writeString(target.toPath(), digest, StandardCharsets.US_ASCII);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not write " + target, e);
        }
    }
}
