// Working replacement of the update-center data library (written for this project): a core version read from its war.
package com.cloudbees.jenkins.updates.data;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;

public class CoreEntry extends VersionEntry {
    public CoreEntry(String version, String url, String sha1, String sha256, String sha512) {
        super(version, url, sha1, sha256, sha512);
    }

    /** Version from the manifest's Implementation-Version; null when the war has no manifest or it lacks one. */
    public static CoreEntry fromWarFile(File f, URLFactory urlFactory) throws IOException {
        Attributes a = PluginEntry.mainAttributes(f);
        String version = a == null ? null : a.getValue("Implementation-Version");
        if (version == null) {
            return null;
        }
        String[] d = digestsOf(f);
        return new CoreEntry(version, urlFactory.makeUrl(null, version), d[0], d[1], d[2]);
    }
}
