package com.cloudbees.plugins.updatecenter.sources;

import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.data.PluginEntry;
import com.cloudbees.jenkins.updates.data.UpdatesEntry;
import com.cloudbees.plugins.updatecenter.UpdateCenter;
import hudson.Extension;
import hudson.Util;
import hudson.model.Item;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jenkins.model.Jenkins;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Mirrors what another center of this instance publishes. Entry URLs become {@code local:<full name>:/<path>},
 * which the downloads copy from that center's directory.
 */
public class LocalUpdateSource extends UpdateSource {
    private final String fullName;

    @DataBoundConstructor
    public LocalUpdateSource(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    /** The mirrored center, or null when no update center has that name. */
    public UpdateCenter getSourceCenter() {
        Item item = Jenkins.get().getItemByFullName(fullName);
        return item instanceof UpdateCenter ? (UpdateCenter) item : null;
    }

    private UpdateCenter center() throws IOException {
        UpdateCenter c = getSourceCenter();
        if (c == null) {
            throw new IOException("No update center named " + fullName);
        }
        return c;
    }

    @Override
    public long getUpdatesLastModified() {
        UpdateCenter c = getSourceCenter();
        return c == null ? 0L : c.getLastModified();
    }

    @Override
    public UpdatesEntry getUpdates() throws IOException {
        UpdatesEntry e = center().getUpdatesEntry();
        List<PluginEntry> plugins = new ArrayList<>();
        for (PluginEntry p : e.getPlugins().values()) {
            plugins.add(new PluginEntry(p.getName(), p.getVersion(), local(p.getUrl()), p.getSha1(), p.getSha256(),
                    p.getSha512()));
        }
        CoreEntry c = e.getCore();
        return new UpdatesEntry(e.getId(), c == null ? null
                : new CoreEntry(c.getVersion(), local(c.getUrl()), c.getSha1(), c.getSha256(), c.getSha512()), plugins);
    }

    /** The relative URL's segments are encoded; the local form holds the plain path. */
    private String local(String relativeUrl) {
        return "local:" + fullName + ":/" + URLDecoder.decode(relativeUrl.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    @Override
    public Collection<? extends String> getToolInstallerNames() throws IOException {
        return center().getToolInstallerNames();
    }

    @Override
    public String getId() {
        return Util.fixNull(fullName);
    }

    @Extension
    public static class DescriptorImpl extends UpdateSourceDescriptor {
    }
}
