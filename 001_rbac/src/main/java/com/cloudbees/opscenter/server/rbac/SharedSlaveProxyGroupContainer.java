/*
 * Stores RBAC groups and role filters as a property of a shared agent, giving each agent its own
 * group scope. Group lookups check the local list first, then the container located for the
 * agent's parent item group, then the one for the Jenkins root. Permissions are checked against
 * the ACL the global strategy gives the owning agent. Group and filter setters go through a static
 * helper. The same helper backs the locator extension, returning the attached container or
 * creating and attaching one.
 */
package com.cloudbees.opscenter.server.rbac;

import com.cloudbees.opscenter.server.model.SharedSlave;
import com.cloudbees.opscenter.server.model.SharedSlaveProperty;
import com.cloudbees.opscenter.server.model.SharedSlavePropertyDescriptor;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.ItemGroup;
import hudson.security.ACL;
import hudson.security.Permission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerAction;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.GroupContainerMixIn;
import nectar.plugins.rbac.groups.ProxyGroupContainer;
import nectar.plugins.rbac.roles.Roles;

import net.jcip.annotations.GuardedBy;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.StaplerRequest;

public class SharedSlaveProxyGroupContainer<S extends SharedSlave> extends SharedSlaveProperty<S>
        implements ProxyGroupContainer<S, SharedSlaveProxyGroupContainer<S>> {


    /**
     * Lazily turned into an empty list by getGroups, so callers never see null.
     */
    @GuardedBy("this")
    private List<Group> groups;

    /**
     * Null means no filters. The add, delete and set methods always assign a new set instead of
     * editing this one.
     */
    @GuardedBy("this")
    private Set<String> roleFilters;

    /**
     * Not persisted; readResolve recreates it and the action when the property is loaded.
     */
    private transient GroupContainerMixIn<SharedSlaveProxyGroupContainer<S>> mixIn = new GroupContainerMixIn(this);
    private transient GroupContainerAction<SharedSlaveProxyGroupContainer<S>> action = new GroupContainerAction(this);

    @DataBoundConstructor
    public SharedSlaveProxyGroupContainer(List<Group> groups) {
        // The list is kept as passed, without the copy setGroups makes.
        this.groups = groups;
    }

    public SharedSlaveProxyGroupContainer() {
    }

    /**
     * After loading, the transient mix-in and action are null and must be rebuilt before group
     * changes or URL building. Each group is re-linked to this container as its parent.
     */
    private Object readResolve() {
        this.mixIn = new GroupContainerMixIn(this);
        this.action = new GroupContainerAction(this);
        for (Group g : getGroups()) {
            g.setParent(this);
        }
        return this;
    }

    @Override
    public GroupContainer getParent() {
        // With no owner, or no locator for the owner's item group, the root container becomes the
        // parent.
        if (owner != null) {
            ItemGroup parent = owner.getParent();
            GroupContainer container = GroupContainerLocator.locate(parent);
            if (container != null) {
                return container;
            }
        }
        return GroupContainerLocator.locate(Jenkins.getInstance());
    }

    /**
     * Hands out the stored list itself, so modifications through it apply here.
     */
    public synchronized List<Group> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }

    public synchronized void setGroups(List<Group> groups) {
        // Stores a copy, so the caller's list stays independent.
        this.groups = new ArrayList<>(groups);
        helper.persist(owner, this);
    }

    public synchronized S getContainer() {
        // Unchecked cast of the owner to the agent type parameter.
        return (S) owner;
    }

    public String getUrl() {
        // Owner URL, then the action's URL name, then a slash. It requires an owner.
        return owner.getUrl() + action.getUrlName() + '/';
    }

    public void save() throws IOException {
        // Skipped while no owner is set.
        if (owner != null) {
            owner.save();
        }
    }

    public ACL getACL() {
        // Uses the ACL for the owning agent; the permission checks below rely on it.
        return Jenkins.getInstance().getAuthorizationStrategy().getACL(getContainer());
    }

    public Object getContainerTarget() {
        return getContainer();
    }

    public void checkPermission(Permission p) {
        getACL().checkPermission(p);
    }

    public boolean hasPermission(Permission p) {
        return getACL().hasPermission(p);
    }

    public void addGroup(Group group) throws IOException {
        mixIn.addGroup(group);
    }

    public void deleteGroup(Group group) throws IOException {
        mixIn.deleteGroup(group);
    }

    @Override
    public synchronized Set<String> getRoleFilters() {
        // A copy, with null treated as empty, so callers cannot alter the stored filters.
        return new HashSet<String>(roleFilters == null ? Collections.<String>emptySet() : roleFilters);
    }

    public synchronized void setRoleFilters(Set<String> roleFilters) {
        this.roleFilters = new HashSet<String>(roleFilters);
        helper.persist(owner, this);
    }

    public synchronized void addRoleFilter(String roleName) {
        // Copies, edits and replaces the set. For example, removing "r" from {"r","s"} stores a
        // new {"s"}, and the result is persisted.
        Set<String> roleFilters = getRoleFilters();
        roleFilters.add(roleName);
        this.roleFilters = roleFilters;
        helper.persist(owner, this);
    }

    public synchronized void deleteRoleFilter(String roleName) {
        Set<String> roleFilters = getRoleFilters();
        roleFilters.remove(roleName);
        this.roleFilters = roleFilters;
        helper.persist(owner, this);
    }


    @Override
    public synchronized Group lookupGroup(String id) {
        // The first exact name match in the local list wins. Otherwise the parent container is
        // asked, and the result is null when none holds the name.
        for (Group g : getGroups()) {
            if (g.getName().equals(id)){
                return g;
            }
        }
        GroupContainer parent = getParent();
        return parent == null ? null : parent.lookupGroup(id);
    }

    public GroupContainerMixIn<SharedSlaveProxyGroupContainer<S>> getTarget() {
        return mixIn;
    }

    @Override
    public SharedSlaveProperty<?> reconfigure(StaplerRequest req, net.sf.json.JSONObject from) throws hudson.model.Descriptor.FormException {
        // Ignores the form, leaving groups and filters as they are.
        return this;
    }

    public Collection<? extends Action> getSlaveActions(SharedSlave slave) {
        // Two actions: this container's group UI and a Roles action for the given agent.
        return Arrays.<Action>asList(action, new Roles(slave));
    }

    @Extension
    public static final class DescriptorImpl extends SharedSlavePropertyDescriptor {

        @Override
        public String getDisplayName() {
            // The descriptor reports a null display name.
            return null;
        }
    }

    /**
     * Shared static helper: finds the container attached to an agent, or creates one and adds it
     * to the agent's properties.
     */
    private static final GroupContainerLocator.PersistenceHelper<SharedSlave,SharedSlaveProxyGroupContainer> helper = new GroupContainerLocator.PersistenceHelper<SharedSlave, SharedSlaveProxyGroupContainer>() {
        @Override
        protected SharedSlaveProxyGroupContainer findAttached(@Nonnull SharedSlave owner) {
            SharedSlaveProxyGroupContainer container = owner.getProperties().get(SharedSlaveProxyGroupContainer.class);
            if (container != null) {
                // Sets the owner to this agent, so later URL, save and persist calls resolve
                // against it.
                container.owner = owner;
            }
            return container;
        }

        @Override
        protected @Nonnull SharedSlaveProxyGroupContainer create(@Nonnull SharedSlave owner) {
            // An empty container bound to the owner, which attach then adds to the owner's
            // properties.
            SharedSlaveProxyGroupContainer container = new SharedSlaveProxyGroupContainer();
            container.owner = owner;
            return container;
        }

        @Override
        protected void attach(@Nonnull SharedSlave owner, @Nonnull SharedSlaveProxyGroupContainer container) throws IOException {
            owner.getProperties().add(container);
        }
    };

    /**
     * Exposes the {@link SharedSlaveProxyGroupContainer} of a {@link SharedSlave} as {@link GroupContainer} allowing
     * the standard groups UI to create subgroups when managing RBAC on the {@link SharedSlave}
     */
    @Extension
    public static class GroupContainerLocatorImpl extends GroupContainerLocator {

        protected boolean isLocatable(Class clazz) {
            return SharedSlave.class.isAssignableFrom(clazz);
        }

        @Override
        public GroupContainer get(Object container) {
            // Non-agent objects yield null, so other locators can answer for them.
            if (container instanceof SharedSlave) {
                SharedSlave sharedSlave = SharedSlave.class.cast(container);
                return helper.getOrCreateGroupContainer(sharedSlave);
            }
            return null;
        }
    }
}
