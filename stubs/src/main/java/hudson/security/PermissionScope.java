// Stand-in for the build server's core (written for this project): where a permission applies.
package hudson.security;

import hudson.model.Item;
import jenkins.model.Jenkins;

public final class PermissionScope {
    public static final PermissionScope JENKINS = new PermissionScope(Jenkins.class);
    public static final PermissionScope ITEM = new PermissionScope(Item.class, JENKINS);

    public final Class<?> modelClass;
    public final PermissionScope[] containers;

    public PermissionScope(Class<?> modelClass, PermissionScope... containers) {
        this.modelClass = modelClass;
        this.containers = containers;
    }
}
