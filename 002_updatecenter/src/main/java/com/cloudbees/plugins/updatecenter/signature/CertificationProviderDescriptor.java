/*
 * Descriptor type under which certification providers are registered for choosing.
 */
package com.cloudbees.plugins.updatecenter.signature;

import hudson.model.Descriptor;

public abstract class CertificationProviderDescriptor extends Descriptor<CertificationProvider> {
}
