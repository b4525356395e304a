// Stand-in for the RBAC plug-in (written for this project): a container for an owner object, loaded from the owner's config file.
package nectar.plugins.rbac.groups;

import hudson.XmlFile;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class StandardProxyGroupContainer<O, C extends StandardProxyGroupContainer<O, C>>
        implements GroupContainer<C>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Group> groups;
    private Set<String> roleFilters = new HashSet<>();
    /** Weak, so a locator's weak-keyed cache can let the owner go. */
    private transient WeakReference<O> owner;

    /** Data-bound form: the groups given, linked to this container, and no owner. */
    protected StandardProxyGroupContainer(List<Group> groups) {
        this.groups = groups == null ? new ArrayList<>() : new ArrayList<>(groups);
        for (Group g : this.groups) {
            g.setParent(this);
        }
    }

    protected StandardProxyGroupContainer(O owner) {
        this.owner = new WeakReference<>(owner);
        this.groups = new ArrayList<>();
    }

    protected Object readResolve() {
        if (groups == null) groups = new ArrayList<>();
        if (roleFilters == null) roleFilters = new HashSet<>();
        return this;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public Set<String> getRoleFilters() {
        return roleFilters;
    }

    protected O getContainer() {
        return owner == null ? null : owner.get();
    }

    public abstract XmlFile getConfigFile();

    /** Fills this container from its config file; nothing happens when there is none. */
    protected void loadFromXml() throws IOException {
        XmlFile f = getConfigFile();
        if (f != null && f.exists()) f.unmarshal(this);
    }
}
