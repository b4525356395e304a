package com.cloudbees.plugins.updatecenter;

import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.versioning.VersionNumber;
import java.io.IOException;
import java.util.SortedMap;
import javax.servlet.ServletException;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.interceptor.RequirePOST;

/**
 * The core versions of a center: those stored and those offered by its sources (both rebuilt by init()),
 * and the promoted one, which is published and persisted.
 */
public class CoreData {
    private transient UpdateCenter owner;
    private transient SortedMap<VersionNumber, CoreEntry> versions;
    private transient SortedMap<VersionNumber, CoreEntry> updates;
    private String promotedVersion;

    public CoreData(UpdateCenter owner) {
        this.owner = owner;
    }

    public void setOwner(UpdateCenter owner) {
        this.owner = owner;
    }

    public SortedMap<VersionNumber, CoreEntry> getVersions() {
        return versions;
    }

    public void setVersions(SortedMap<VersionNumber, CoreEntry> versions) {
        this.versions = versions;
    }

    public SortedMap<VersionNumber, CoreEntry> getUpdates() {
        return updates;
    }

    public void setUpdates(SortedMap<VersionNumber, CoreEntry> updates) {
        this.updates = updates;
    }

    public String getPromotedVersion() {
        return promotedVersion;
    }

    public boolean isPromoted(CoreEntry entry) {
        return entry != null && promotedVersion != null && promotedVersion.equals(entry.getVersion());
    }

    /** The promoted core, or null when none is promoted or it is no longer stored. */
    public CoreEntry toEntry() {
        return promotedVersion == null || versions == null ? null : versions.get(new VersionNumber(promotedVersion));
    }

    /** Promotes the stored version given by the {@code version} parameter; a blank one withdraws the promotion. */
    @RequirePOST
    public HttpResponse doPromote(StaplerRequest req) throws IOException, ServletException {
        owner.checkPermission(UpdateCenter.PROMOTE);
        String version = StringUtils.trimToNull(req.getParameter("version"));
        if (version != null && (versions == null || !versions.containsKey(new VersionNumber(version)))) {
            return HttpResponses.notFound();
        }
        promotedVersion = version;
        owner.save();
        return HttpResponses.redirectToDot();
    }

    @RequirePOST
    public HttpResponse doDelete(StaplerRequest req, String version) throws IOException, ServletException {
        owner.checkPermission(UpdateCenter.UPLOAD);
        if (!owner.deleteCore(version)) {
            return HttpResponses.notFound();
        }
        if (version.equals(promotedVersion)) {
            promotedVersion = null;
        }
        owner.save();
        return HttpResponses.redirectToDot();
    }

    /** Queues the download of the update given by the {@code version} parameter. */
    @RequirePOST
    public HttpResponse doDownload(StaplerRequest req) throws IOException, ServletException {
        String version = req.getParameter("version");
        CoreEntry entry = StringUtils.isBlank(version) || updates == null ? null : updates.get(new VersionNumber(version));
        if (entry == null) {
            return HttpResponses.notFound();
        }
        owner.downloadCore(entry);
        return HttpResponses.redirectToDot();
    }
}
