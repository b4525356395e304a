// Stand-in for the RBAC plug-in (written for this project): a fixed snapshot of a config, as a connected master receives it.
package nectar.plugins.rbac.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;

public class ImmutableRoleMatrixAuthorizationConfig extends RoleMatrixAuthorizationConfig {
    private static final long serialVersionUID = 1L;

    private final GroupContainer<?> parent;
    private final Set<String> roleFilters;
    private final String rootGroupsUrl;
    private String rootServiceAccountsUrl;

    public ImmutableRoleMatrixAuthorizationConfig(GroupContainer<?> parent, Map<String, Set<String>> rolesByPermissionIdMap,
            Set<String> roles, Set<String> roleFilters, List<Group> groups, Set<String> filterableRoles, String rootGroupsUrl) {
        this.parent = parent;
        this.rolesByPermissionIdMap = Collections.unmodifiableMap(new HashMap<>(rolesByPermissionIdMap));
        this.roles = Collections.unmodifiableSet(new HashSet<>(roles));
        this.roleFilters = Collections.unmodifiableSet(new HashSet<>(roleFilters));
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
        this.filterableRoles = Collections.unmodifiableSet(new HashSet<>(filterableRoles));
        this.rootGroupsUrl = rootGroupsUrl;
    }

    public GroupContainer<?> getParent() {
        return parent;
    }

    public Set<String> getRoleFilters() {
        return roleFilters;
    }

    public String getRootGroupsUrl() {
        return rootGroupsUrl;
    }

    public String getRootServiceAccountsUrl() {
        return rootServiceAccountsUrl;
    }

    public void setRootServiceAccountsUrl(String rootServiceAccountsUrl) {
        this.rootServiceAccountsUrl = rootServiceAccountsUrl;
    }
}
