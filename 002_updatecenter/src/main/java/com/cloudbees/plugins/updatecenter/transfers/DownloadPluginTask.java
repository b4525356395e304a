/*
 * A queue task that downloads one plugin version by passing its URL and checksums to the center's
 * _downloadPlugin.
 */
package com.cloudbees.plugins.updatecenter.transfers;

import com.cloudbees.plugins.updatecenter.UpdateCenter;

/** Downloads one plugin version into its center. */
public class DownloadPluginTask extends TransferTask {
    public DownloadPluginTask(UpdateCenter center, String url, String name, String version, String sha1,
            String sha256, String sha512) {
        super(center, url, name, version, sha1, sha256, sha512);
    }

    @Deprecated
    public DownloadPluginTask(UpdateCenter center, String url, String name, String version, String sha1) {
        // SHA-1-only form: the SHA-256 and SHA-512 checksums are null.
        this(center, url, name, version, sha1, null, null);
    }

    @Override
    public String getName() {
        // This text is also the queue display name, through TransferTask.getDisplayName.
        return "Download of plugin " + name + " " + version + " into " + center.getFullName();
    }

    @Override
    protected void transfer() throws Exception {
        center._downloadPlugin(url, sha1, sha256, sha512);
    }
}
