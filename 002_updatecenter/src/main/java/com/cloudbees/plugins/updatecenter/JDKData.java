package com.cloudbees.plugins.updatecenter;

import com.cloudbees.jenkins.updates.data.Bundle;
import com.cloudbees.plugins.updatecenter.data.JDKEntry;
import com.cloudbees.plugins.updatecenter.data.JDKsEntry;

/** The JDK installer's data: no source carries JDK releases, so the list is empty. */
public class JDKData extends BundleData {
    @Override
    public Bundle toEntry() {
        return new JDKsEntry(2, new JDKEntry[0]);
    }
}
