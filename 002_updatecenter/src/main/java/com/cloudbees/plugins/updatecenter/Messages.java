// Written by hand in the shape the localizer generates from Messages.properties.
package com.cloudbees.plugins.updatecenter;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;

/**
 * Each key has two accessors. The plain one formats the text now in the current locale; the one
 * with a leading underscore returns a Localizable that formats it later. Dots in a key become
 * underscores in the method name, so "UpdateCenter.Permissions.Title" is read by
 * UpdateCenter_Permissions_Title.
 */
public class Messages {
    /**
     * Finds the Messages resource bundle next to this class and holds it for every accessor below.
     */
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    /**
     * The key has no dots, so the method name is the key unchanged.
     */
    public static String NoUpdatesPending() {
        return holder.format("NoUpdatesPending");
    }

    public static Localizable _NoUpdatesPending() {
        return new Localizable(holder, "NoUpdatesPending");
    }

    public static String UpdateCenter() {
        return holder.format("UpdateCenter");
    }

    public static Localizable _UpdateCenter() {
        return new Localizable(holder, "UpdateCenter");
    }

    public static String UpdateCenter_Description() {
        return holder.format("UpdateCenter.Description");
    }

    public static Localizable _UpdateCenter_Description() {
        return new Localizable(holder, "UpdateCenter.Description");
    }

    public static String UpdateCenter_Permissions_Title() {
        return holder.format("UpdateCenter.Permissions.Title");
    }

    public static Localizable _UpdateCenter_Permissions_Title() {
        return new Localizable(holder, "UpdateCenter.Permissions.Title");
    }

    public static String UpdateCenter_ConfigurePermission_Description() {
        return holder.format("UpdateCenter.ConfigurePermission.Description");
    }

    public static Localizable _UpdateCenter_ConfigurePermission_Description() {
        return new Localizable(holder, "UpdateCenter.ConfigurePermission.Description");
    }

    public static String UpdateCenter_UploadPermission_Description() {
        return holder.format("UpdateCenter.UploadPermission.Description");
    }

    public static Localizable _UpdateCenter_UploadPermission_Description() {
        return new Localizable(holder, "UpdateCenter.UploadPermission.Description");
    }

    public static String UpdateCenter_PromotePermission_Description() {
        return holder.format("UpdateCenter.PromotePermission.Description");
    }

    public static Localizable _UpdateCenter_PromotePermission_Description() {
        return new Localizable(holder, "UpdateCenter.PromotePermission.Description");
    }

    public static String UpdateCenter_StorePermission_Description() {
        return holder.format("UpdateCenter.StorePermission.Description");
    }

    public static Localizable _UpdateCenter_StorePermission_Description() {
        return new Localizable(holder, "UpdateCenter.StorePermission.Description");
    }

    /**
     * A key with underscores keeps them, and only its dot becomes an underscore.
     */
    public static String UpdateCenter_Job_you_must_use_the_save_button_if_you_wish() {
        return holder.format("UpdateCenter.Job_you_must_use_the_save_button_if_you_wish");
    }

    public static Localizable _UpdateCenter_Job_you_must_use_the_save_button_if_you_wish() {
        return new Localizable(holder, "UpdateCenter.Job_you_must_use_the_save_button_if_you_wish");
    }

    /**
     * The argument fills the pattern's first placeholder when the text is formatted.
     */
    public static String UpdateCenter_invalidUpdateCenterId(Object arg0) {
        return holder.format("UpdateCenter.invalidUpdateCenterId", arg0);
    }

    /**
     * The argument is held with the key and filled in only when the Localizable is rendered.
     */
    public static Localizable _UpdateCenter_invalidUpdateCenterId(Object arg0) {
        return new Localizable(holder, "UpdateCenter.invalidUpdateCenterId", arg0);
    }
}
