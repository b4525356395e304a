// Stand-in for the RBAC plug-in (written for this project): grants a user a permission when a group holding the user, in the item's container or one of its parents, has a role mapped to it.
package nectar.plugins.rbac.strategy;

import hudson.model.AbstractItem;
import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.RootGroupContainer;

public class RoleMatrixAuthorizationStrategy extends AuthorizationStrategy implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ACL getRootACL() {
        return getACL(new RootGroupContainer());
    }

    /** From the item's container up to the root; the root ACL when no container is located. */
    @Override
    public ACL getACL(AbstractItem item) {
        GroupContainer<?> c = GroupContainerLocator.locate(item);
        return c == null ? getRootACL() : getACL(c);
    }

    /** The groups of the container and its parents; a role in a container's role filters is not taken from its parents. */
    private static ACL getACL(GroupContainer<?> container) {
        return ACL.lambda((user, p) -> {
            Set<String> granted = new HashSet<>(
                    RoleMatrixAuthorizationPlugin.getConfig().getRolesByPermissionIdMap().getOrDefault(p.getId(), Set.of()));
            for (GroupContainer<?> c = container; c != null; c = c.getParent()) {
                if (c.getGroups().stream().anyMatch(g -> g.getMembers().contains(user)
                        && g.getRoles().stream().anyMatch(granted::contains))) {
                    return true;
                }
                granted.removeAll(c.getRoleFilters());
            }
            return false;
        });
    }
}
