// Stand-in for the RBAC plug-in (written for this project): roles, the roles granted each permission id, root groups and service accounts.
package nectar.plugins.rbac.strategy;

import hudson.security.Permission;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import nectar.plugins.rbac.groups.Group;

public class RoleMatrixAuthorizationConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    Map<String, Set<String>> rolesByPermissionIdMap = new HashMap<>();
    Set<String> roles = new HashSet<>();
    Set<String> filterableRoles = new HashSet<>();
    List<Group> groups = new ArrayList<>();
    Set<String> serviceAccounts = new HashSet<>();

    public Map<String, Set<String>> getRolesByPermissionIdMap() {
        return rolesByPermissionIdMap;
    }

    public void setRolesByPermissionIdMap(Map<String, Set<String>> rolesByPermissionIdMap) {
        this.rolesByPermissionIdMap = rolesByPermissionIdMap;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public Set<String> getFilterableRoles() {
        return filterableRoles;
    }

    public void setFilterableRoles(Set<String> filterableRoles) {
        this.filterableRoles = filterableRoles;
    }

    /** The root groups. */
    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public Set<String> getServiceAccounts() {
        return serviceAccounts;
    }

    public void setServiceAccounts(Set<String> serviceAccounts) {
        this.serviceAccounts = serviceAccounts;
    }

    /** Ids are "owner class name.permission name"; the owner class holds the permission in a static field. Unknown ids are left out. */
    protected static Map<Permission, Set<String>> rolesByPermissionIdMap2RolesByPermissionMap(Map<String, Set<String>> byId) {
        Map<Permission, Set<String>> r = new HashMap<>();
        byId.forEach((id, roles) -> {
            try {
                for (Field f : Class.forName(id.substring(0, id.lastIndexOf('.'))).getFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof Permission p && p.getId().equals(id)) {
                        r.put(p, roles);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // not a permission id: left out
            }
        });
        return r;
    }
}
