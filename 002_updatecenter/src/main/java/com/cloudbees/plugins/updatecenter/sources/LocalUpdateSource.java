package com.cloudbees.plugins.updatecenter.sources;

import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.data.PluginEntry;
import com.cloudbees.jenkins.updates.data.UpdatesEntry;
import com.cloudbees.plugins.updatecenter.PluginData;
import com.cloudbees.plugins.updatecenter.UpdateCenter;
import hudson.Extension;
import hudson.Util;
import hudson.model.Item;
import hudson.tools.JDKInstaller;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import jenkins.model.Jenkins;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Mirrors what another center of this instance publishes. Entry URLs become {@code local:<full name>:/<path>},
 * which the downloads copy from that center's directory.
 */
public class LocalUpdateSource extends UpdateSource {
    private static final Logger LOGGER = Logger.getLogger(LocalUpdateSource.class.getName());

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

    /**
     * What the mirrored center publishes, read from its promoted versions: it is not made to reload its own sources,
     * which may mirror this center back.
     */
    @Override
    public UpdatesEntry getUpdates() throws IOException {
        UpdateCenter center = center();
        List<PluginEntry> plugins = new ArrayList<>();
        for (String name : center.getPlugins().keySet()) {
            PluginData data = center.getPlugin(name);
            PluginEntry p = data == null ? null : data.toEntry();
            if (p != null) {
                plugins.add(new PluginEntry(p.getName(), p.getVersion(), local(p.getUrl()), p.getSha1(), p.getSha256(),
                        p.getSha512()));
            }
        }
        CoreEntry c = center.getCoreEntry();
        return new UpdatesEntry(center.getId(), c == null ? null
                : new CoreEntry(c.getVersion(), local(c.getUrl()), c.getSha1(), c.getSha256(), c.getSha512()), plugins);
    }

    /** The relative URL's segments are encoded; the local form holds the plain path. */
    private String local(String relativeUrl) {
        return "local:" + fullName + ":/" + URLDecoder.decode(relativeUrl.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * The names the mirrored center publishes: the JDK installer and those of the other sources of that center and of
     * all it mirrors. The upstream graph is walked once, so centers that mirror each other end.
     */
    @Override
    public Collection<? extends String> getToolInstallerNames() throws IOException {
        UpdateCenter center = center();
        Set<UpdateCenter> centers = center.getAllUpstream();
        centers.add(center);
        Set<String> names = new TreeSet<>(Set.of(JDKInstaller.class.getName()));
        for (UpdateCenter c : centers) {
            for (UpdateSource source : c.getSources()) {
                if (!(source instanceof LocalUpdateSource)) {
                    try {
                        names.addAll(source.getToolInstallerNames());
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, e.getMessage(), e);
                    }
                }
            }
        }
        return names;
    }

    @Override
    public String getId() {
        return Util.fixNull(fullName);
    }

    @Extension
    public static class DescriptorImpl extends UpdateSourceDescriptor {
    }
}
