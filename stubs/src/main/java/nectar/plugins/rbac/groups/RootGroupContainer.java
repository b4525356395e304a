// Stand-in for the RBAC plug-in (written for this project): the root container; its groups are those of the global config.
package nectar.plugins.rbac.groups;

import hudson.Extension;
import hudson.security.ACL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import jenkins.model.Jenkins;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

public final class RootGroupContainer implements GroupContainer<RootGroupContainer> {
    private final GroupContainerMixIn<RootGroupContainer> mixIn = new GroupContainerMixIn<>(this);

    public List<Group> getGroups() {
        return RoleMatrixAuthorizationPlugin.getConfig().getGroups();
    }

    public Set<String> getRoleFilters() {
        return Collections.emptySet();
    }

    public GroupContainer<?> getParent() {
        return null;
    }

    public String getUrl() {
        return Jenkins.get().getUrl() + "groups/";
    }

    public ACL getACL() {
        return Jenkins.get().getACL();
    }

    public Object getContainerTarget() {
        return Jenkins.get();
    }

    public GroupContainerMixIn<RootGroupContainer> getTarget() {
        return mixIn;
    }

    @Extension
    public static final class Locator extends GroupContainerLocator<RootGroupContainer> {
        private final RootGroupContainer root = new RootGroupContainer();

        protected boolean isLocatable(Class<?> clazz) {
            return Jenkins.class.isAssignableFrom(clazz);
        }

        public GroupContainer get(Object owner) {
            return owner instanceof Jenkins ? root : null;
        }
    }
}
