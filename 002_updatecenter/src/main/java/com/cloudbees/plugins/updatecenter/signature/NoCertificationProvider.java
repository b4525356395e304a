/*
 * The certification choice that signs nothing; its nested descriptor registers it as an extension.
 */
package com.cloudbees.plugins.updatecenter.signature;

import hudson.Extension;
import org.kohsuke.stapler.DataBoundConstructor;

/** Published data is not signed. */
public class NoCertificationProvider extends CertificationProvider {
    @DataBoundConstructor
    public NoCertificationProvider() {
    }

    @Extension
    public static class DescriptorImpl extends CertificationProviderDescriptor {
    }
}
