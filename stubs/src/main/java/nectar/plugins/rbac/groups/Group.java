// Stand-in for the RBAC plug-in (written for this project): a named group of members holding roles.
package nectar.plugins.rbac.groups;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.kohsuke.stapler.DataBoundConstructor;

public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<String> members;
    /** Member name to type; null in the legacy form. */
    private final Map<String, GroupMemberType> memberTypes;
    private final Set<String> roles;
    private transient GroupContainer<?> parent;

    /** Stapler binds it from a groups form (name, members, roles); without member types it is the legacy form. */
    @DataBoundConstructor
    public Group(String name, List<String> members, Map<String, GroupMemberType> memberTypes, Set<String> roles) {
        this.name = name;
        this.members = members;
        this.memberTypes = memberTypes;
        this.roles = roles;
    }

    public String getName() {
        return name;
    }

    /** Empty when the stored group has none. */
    public List<String> getMembers() {
        return members == null ? Collections.emptyList() : members;
    }

    public Map<String, GroupMemberType> getMemberTypes() {
        return memberTypes;
    }

    /** Empty when the stored group has none. */
    public Set<String> getRoles() {
        return roles == null ? Collections.emptySet() : roles;
    }

    public GroupContainer<?> getParent() {
        return parent;
    }

    public void setParent(GroupContainer<?> parent) {
        this.parent = parent;
    }
}
