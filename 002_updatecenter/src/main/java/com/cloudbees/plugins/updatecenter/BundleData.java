package com.cloudbees.plugins.updatecenter;

import com.cloudbees.jenkins.updates.data.Bundle;

/** The tool-installer data a center publishes for one installer class, served at {@code tools/<class name>}. */
public abstract class BundleData {
    protected transient UpdateCenter owner;

    public void setOwner(UpdateCenter owner) {
        this.owner = owner;
    }

    /** The published document, or null for an empty installer list. */
    public abstract Bundle toEntry();
}
