package com.cloudbees.plugins.updatecenter.sources;

import com.cloudbees.jenkins.updates.data.UpdatesEntry;
import com.cloudbees.plugins.updatecenter.UpdateCenter;
import hudson.ExtensionPoint;
import hudson.model.Action;
import hudson.model.Describable;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

/** Where a center finds the core and plugin versions it may mirror. */
public abstract class UpdateSource implements Describable<UpdateSource>, ExtensionPoint {
    /** The center this source is configured in, or null once it is removed from it. */
    protected transient UpdateCenter container;

    public void setContainer(UpdateCenter container) {
        this.container = container;
    }

    /** Drops anything fetched, so that the next call fetches again. */
    public void invalidateCaches() {
    }

    /** When the offered updates last changed, in ms since the epoch. */
    public abstract long getUpdatesLastModified();

    public abstract UpdatesEntry getUpdates() throws IOException;

    public abstract Collection<? extends String> getToolInstallerNames() throws IOException;

    public Collection<? extends Action> getActions(UpdateCenter center) {
        return Collections.emptyList();
    }

    /** Never null. */
    public abstract String getId();

    /** The source's address, or null when it has none. */
    public String getUrl() {
        return null;
    }
}
