// Stand-in for the RBAC plug-in (written for this project): something that holds groups and role filters for one owner.
package nectar.plugins.rbac.groups;

import hudson.security.AccessControlled;
import java.util.List;
import java.util.Set;

public interface GroupContainer<T> extends AccessControlled {
    List<Group> getGroups();

    Set<String> getRoleFilters();

    GroupContainer<?> getParent();

    String getUrl();

    Object getContainerTarget();

    GroupContainerMixIn<T> getTarget();
}
