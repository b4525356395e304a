// Stand-in for the RBAC plug-in (written for this project): grants a user a permission when a root group holding the user has a role mapped to it.
package nectar.plugins.rbac.strategy;

import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;
import java.io.Serializable;
import java.util.Set;

public class RoleMatrixAuthorizationStrategy extends AuthorizationStrategy implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ACL getRootACL() {
        return ACL.lambda((user, p) -> {
            RoleMatrixAuthorizationConfig c = RoleMatrixAuthorizationPlugin.getConfig();
            Set<String> granted = c.getRolesByPermissionIdMap().getOrDefault(p.getId(), Set.of());
            return c.getGroups().stream().anyMatch(g -> g.getMembers().contains(user)
                    && g.getRoles().stream().anyMatch(granted::contains));
        });
    }
}
