package com.cloudbees.plugins.updatecenter;

import com.cloudbees.jenkins.updates.data.Bundle;
import com.cloudbees.plugins.updatecenter.data.ToolsEntry;

/** Any other installer's data: no source carries installer lists, so the list is empty. */
public class ToolsData extends BundleData {
    private final String installerClassName;

    public ToolsData(String installerClassName) {
        this.installerClassName = installerClassName;
    }

    @Override
    public Bundle toEntry() {
        return new ToolsEntry(installerClassName);
    }
}
