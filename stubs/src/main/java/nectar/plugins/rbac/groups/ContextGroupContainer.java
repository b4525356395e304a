// Stand-in for the RBAC plug-in (written for this project): a detached copy of a container, sent to a connected master.
package nectar.plugins.rbac.groups;

import hudson.security.ACL;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jenkins.model.Jenkins;

public final class ContextGroupContainer implements GroupContainer<ContextGroupContainer>, Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Group> groups = new ArrayList<>();
    private final Set<String> roleFilters;
    private final ContextGroupContainer parent;
    private final String url;

    private ContextGroupContainer(GroupContainer<?> c, boolean legacy) {
        for (Group g : c.getGroups()) {
            Group copy = new Group(g.getName(), new ArrayList<>(g.getMembers()), legacy || g.getMemberTypes() == null ? null
                    : new HashMap<>(g.getMemberTypes()),
                    new HashSet<>(g.getRoles()));
            copy.setParent(this);
            groups.add(copy);
        }
        roleFilters = new HashSet<>(c.getRoleFilters());
        parent = convert(c.getParent(), legacy);
        url = c.getUrl();
    }

    /** A copy with no link back to the owner; the legacy form drops member types. Null for null. */
    public static ContextGroupContainer convert(GroupContainer<?> container, boolean legacy) {
        return container == null ? null : new ContextGroupContainer(container, legacy);
    }

    private Object readResolve() {
        for (Group g : groups) {
            g.setParent(this);
        }
        return this;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public Set<String> getRoleFilters() {
        return roleFilters;
    }

    public ContextGroupContainer getParent() {
        return parent;
    }

    public String getUrl() {
        return url;
    }

    public ACL getACL() {
        return Jenkins.get().getACL();
    }

    public Object getContainerTarget() {
        return null;
    }

    public GroupContainerMixIn<ContextGroupContainer> getTarget() {
        return new GroupContainerMixIn<>(this);
    }
}
