// Stand-in for the build server's core (written for this project): the group a permission belongs to.
package hudson.security;

import org.jvnet.localizer.Localizable;

public final class PermissionGroup {
    public final Class owner;

    public PermissionGroup(Class owner, Localizable title) {
        this.owner = owner;
    }
}
