package com.cloudbees.plugins.updatecenter;

import hudson.Extension;
import hudson.model.UnprotectedRootAction;
import hudson.security.ACL;
import hudson.security.ACLContext;
import java.util.function.Function;
import jenkins.model.Jenkins;

/**
 * Serves the URLs a center gives out: {@code updateCenters/updates/<key>}, {@code content/<key>} and
 * {@code plugin/<key>} hand on to the center whose unprotected key is {@code <key>}. An unknown key gives null, which
 * the web layer answers with 404.
 */
@Extension
public class UpdateCentersAction implements UnprotectedRootAction {
    @Override
    public String getUrlName() {
        return "updateCenters";
    }

    public UpdatesStaple getUpdates(String key) {
        return find(key, UpdateCenter::getUpdates);
    }

    public ContentStaple getContent(String key) {
        return find(key, UpdateCenter::getContent);
    }

    public UpdateCenterPluginStaple getPlugin(String key) {
        return find(key, UpdateCenter::getInstallerPlugin);
    }

    /** The callers are hosts without credentials, so the centers are looked up as the system user. */
    private static <T> T find(String key, Function<UpdateCenter, T> staple) {
        try (ACLContext ignored = ACL.as(ACL.SYSTEM_USERNAME)) {
            for (UpdateCenter c : Jenkins.get().getAllItems(UpdateCenter.class)) {
                if (c.getUnprotectedKey().equals(key)) {
                    return staple.apply(c);
                }
            }
        }
        return null;
    }
}
