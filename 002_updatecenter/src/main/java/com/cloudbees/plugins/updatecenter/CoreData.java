/*
 * Holds a center's core versions, using the promoted version and the update map inherited from
 * VersionsData, and hands deletes and downloads to the owning center.
 */
package com.cloudbees.plugins.updatecenter;

import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.versioning.VersionNumber;
import java.io.IOException;
import javax.servlet.ServletException;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.interceptor.RequirePOST;

/** The core versions of a center. */
public class CoreData extends VersionsData<CoreEntry> {

    public CoreData(UpdateCenter owner) {
        this.owner = owner;
    }

    /**
     * False for a null entry or when nothing is promoted; otherwise the entry's version is
     * compared with equals.
     */
    public boolean isPromoted(CoreEntry entry) {
        return entry != null && promotedVersion != null && promotedVersion.equals(entry.getVersion());
    }

    @Override
    protected boolean delete(String version) {
        // The owning center performs the deletion and decides the result.
        return owner.deleteCore(version);
    }

    /** Queues the download of the update given by the {@code version} parameter. */
    @RequirePOST
    public HttpResponse doDownload(StaplerRequest req) throws IOException, ServletException {
        String version = req.getParameter("version");
        // A blank version or no update map gives null. Otherwise the string is parsed and looked
        // up, so an unknown version also ends as not found.
        CoreEntry entry = StringUtils.isBlank(version) || getUpdates() == null ? null : getUpdates().get(new VersionNumber(version));
        if (entry == null) {
            return HttpResponses.notFound();
        }
        owner.downloadCore(entry);
        // Returns as soon as the download is queued, by redirecting to the page itself.
        return HttpResponses.redirectToDot();
    }
}
