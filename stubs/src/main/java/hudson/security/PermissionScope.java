// Stand-in for the build server's core (written for this project): where a permission applies.
package hudson.security;

import jenkins.model.Jenkins;

public final class PermissionScope {
    public static final PermissionScope JENKINS = new PermissionScope(Jenkins.class);

    public PermissionScope(Class<?> modelClass, PermissionScope... containers) {
    }
}
