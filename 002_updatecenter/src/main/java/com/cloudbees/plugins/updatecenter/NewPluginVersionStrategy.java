package com.cloudbees.plugins.updatecenter;

/** What to promote when a plugin name is first seen. toString() must stay name(): the form reads it back. */
public enum NewPluginVersionStrategy {
    /** Nothing is promoted. */
    NONE;

    public void apply(PluginData plugin) {
    }
}
