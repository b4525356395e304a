package com.cloudbees.plugins.updatecenter;

import com.cloudbees.jenkins.updates.data.VersionEntry;
import com.cloudbees.jenkins.updates.versioning.VersionNumber;
import java.io.IOException;
import java.util.SortedMap;
import javax.servlet.ServletException;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.interceptor.RequirePOST;

/**
 * The versions of a core or plugin in a center: those stored and those offered by its sources (both rebuilt by
 * init()), and the promoted one, which is published and persisted.
 */
public abstract class VersionsData<E extends VersionEntry> {
    protected transient UpdateCenter owner;
    private transient SortedMap<VersionNumber, E> versions;
    private transient SortedMap<VersionNumber, E> updates;
    protected String promotedVersion;

    public void setOwner(UpdateCenter owner) {
        this.owner = owner;
    }

    public SortedMap<VersionNumber, E> getVersions() {
        return versions;
    }

    public void setVersions(SortedMap<VersionNumber, E> versions) {
        this.versions = versions;
    }

    public SortedMap<VersionNumber, E> getUpdates() {
        return updates;
    }

    public void setUpdates(SortedMap<VersionNumber, E> updates) {
        this.updates = updates;
    }

    public String getPromotedVersion() {
        return promotedVersion;
    }

    /** The promoted version's entry, or null when none is promoted or it is no longer stored. */
    public E toEntry() {
        return StringUtils.isBlank(promotedVersion) || versions == null
                ? null : versions.get(new VersionNumber(promotedVersion));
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

    /** Deletes the stored version given; a deleted promoted version is no longer promoted. */
    @RequirePOST
    public HttpResponse doDelete(StaplerRequest req, @QueryParameter(required = true, fixEmpty = true) String version)
            throws IOException, ServletException {
        owner.checkPermission(UpdateCenter.UPLOAD);
        if (!delete(version)) {
            return HttpResponses.notFound();
        }
        if (version.equals(promotedVersion)) {
            promotedVersion = null;
        }
        owner.save();
        return HttpResponses.redirectToDot();
    }

    /** Deletes the stored version's file; false when it is not stored. */
    protected abstract boolean delete(String version);
}
