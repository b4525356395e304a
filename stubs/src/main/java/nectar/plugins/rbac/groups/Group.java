// Stand-in for the RBAC plug-in (written for this project): a named group of members holding roles.
package nectar.plugins.rbac.groups;

import java.io.Serializable;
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

    public List<String> getMembers() {
        return members;
    }

    public Map<String, GroupMemberType> getMemberTypes() {
        return memberTypes;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public GroupContainer<?> getParent() {
        return parent;
    }

    public void setParent(GroupContainer<?> parent) {
        this.parent = parent;
    }
}
