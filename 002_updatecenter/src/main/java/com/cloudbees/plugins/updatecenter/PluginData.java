/*
 * Holds one plugin's versions in an update center and sorts by plugin name; deleting a version is
 * passed to the owning center.
 */
package com.cloudbees.plugins.updatecenter;

import com.cloudbees.jenkins.updates.data.PluginEntry;

/** One plugin of a center, ordered by name. */
public class PluginData extends VersionsData<PluginEntry> implements Comparable<PluginData> {
    private String name;

    public PluginData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected boolean delete(String version) {
        // The owner must already be set through setOwner, or this dereferences null.
        return owner.deletePlugin(name, version);
    }

    @Override
    public int compareTo(PluginData o) {
        return name.compareTo(o.name);
    }
}
