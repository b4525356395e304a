/*
 * A queue task that, when executed, hands the core URL and checksums to the center's
 * _downloadCore.
 */
package com.cloudbees.plugins.updatecenter.transfers;

import com.cloudbees.plugins.updatecenter.UpdateCenter;

/** Downloads one core version into its center. */
public class DownloadCoreTask extends TransferTask {
    public DownloadCoreTask(UpdateCenter center, String url, String version, String sha1, String sha256,
            String sha512) {
        // A core has no plugin name, so name is null; it still takes part in equals and hashCode.
        super(center, url, null, version, sha1, sha256, sha512);
    }

    @Deprecated
    public DownloadCoreTask(UpdateCenter center, String url, String version, String sha1) {
        // SHA-1-only form: the stronger checksums are passed as null.
        this(center, url, version, sha1, null, null);
    }

    @Override
    public String getName() {
        return "Download of core " + version + " into " + center.getFullName();
    }

    @Override
    protected void transfer() throws Exception {
        center._downloadCore(url, sha1, sha256, sha512);
    }
}
