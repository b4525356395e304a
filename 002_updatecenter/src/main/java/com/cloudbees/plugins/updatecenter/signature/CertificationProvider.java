package com.cloudbees.plugins.updatecenter.signature;

import com.cloudbees.plugins.updatecenter.UpdateCenter;
import hudson.ExtensionPoint;
import hudson.model.Action;
import hudson.model.Describable;
import java.util.Collection;
import java.util.Collections;

/** How a center's published data is certified; chosen in the center's configuration. */
public abstract class CertificationProvider implements Describable<CertificationProvider>, ExtensionPoint {

    /** Actions the provider adds to the center's page. */
    public Collection<? extends Action> getActions(UpdateCenter center) {
        return Collections.emptyList();
    }
}
