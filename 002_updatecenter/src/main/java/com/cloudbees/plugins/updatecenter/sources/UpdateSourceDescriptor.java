/*
 * Descriptor type for update sources; LocalUpdateSource registers its own subclass.
 */
package com.cloudbees.plugins.updatecenter.sources;

import hudson.model.Descriptor;

public abstract class UpdateSourceDescriptor extends Descriptor<UpdateSource> {
}
