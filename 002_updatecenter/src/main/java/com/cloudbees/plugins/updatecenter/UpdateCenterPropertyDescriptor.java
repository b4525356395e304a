/*
 * Descriptor type that UpdateCenterProperty.all() casts its list to.
 */
package com.cloudbees.plugins.updatecenter;

import hudson.model.Descriptor;

public abstract class UpdateCenterPropertyDescriptor extends Descriptor<UpdateCenterProperty<?>> {
}
