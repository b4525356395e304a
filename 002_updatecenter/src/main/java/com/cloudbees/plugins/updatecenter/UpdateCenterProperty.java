package com.cloudbees.plugins.updatecenter;

import hudson.DescriptorExtensionList;
import hudson.ExtensionPoint;
import hudson.model.Describable;
import jenkins.model.Jenkins;

/** A setting that other plug-ins attach to an update center, bound from its configuration form. */
public abstract class UpdateCenterProperty<X extends AbstractUpdateCenter<X>>
        implements Describable<UpdateCenterProperty<?>>, ExtensionPoint {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DescriptorExtensionList<UpdateCenterProperty<?>, UpdateCenterPropertyDescriptor> all() {
        return (DescriptorExtensionList) Jenkins.get().getDescriptorList(UpdateCenterProperty.class);
    }
}
