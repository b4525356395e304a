// Working replacement of the update-center data library (written for this project): a plugin version read from its archive.
package com.cloudbees.jenkins.updates.data;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import net.sf.json.JSONObject;

public class PluginEntry extends VersionEntry {
    private final String name;

    public PluginEntry(String name, String version, String url, String sha1, String sha256, String sha512) {
        super(version, url, sha1, sha256, sha512);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject o = super.toJSON();
        put(o, "name", name);
        return o;
    }

    /** Name and version from the manifest; null when the archive has no manifest or it lacks either. */
    public static PluginEntry fromJarFile(File f, URLFactory urlFactory) throws IOException {
        Attributes a = mainAttributes(f);
        String name = a == null ? null : a.getValue("Short-Name");
        String version = a == null ? null : a.getValue("Plugin-Version");
        if (name == null || version == null) {
            return null;
        }
        String[] d = digestsOf(f);
        return new PluginEntry(name, version, urlFactory.makeUrl(name, version), d[0], d[1], d[2]);
    }

    static Attributes mainAttributes(File f) throws IOException {
        try (JarFile jar = new JarFile(f)) {
            Manifest m = jar.getManifest();
            return m == null ? null : m.getMainAttributes();
        }
    }
}
