// Stand-in for the RBAC plug-in (written for this project): the roles page of an item.
package nectar.plugins.rbac.roles;

import hudson.model.Action;
import hudson.security.AccessControlled;

public class Roles implements Action {
    private final AccessControlled owner;

    public Roles(AccessControlled owner) {
        this.owner = owner;
    }

    public AccessControlled getOwner() {
        return owner;
    }
}
