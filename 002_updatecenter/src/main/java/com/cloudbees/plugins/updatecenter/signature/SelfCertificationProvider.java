package com.cloudbees.plugins.updatecenter.signature;

import hudson.Extension;
import org.kohsuke.stapler.DataBoundConstructor;

/** Published data is to be signed with a key and certificate of the center's own; no signing is written yet. */
public class SelfCertificationProvider extends CertificationProvider {
    @DataBoundConstructor
    public SelfCertificationProvider() {
    }

    @Extension
    public static class DescriptorImpl extends CertificationProviderDescriptor {
    }
}
