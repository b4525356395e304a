/*
 * Attaches RBAC group storage to a connected master as one of its properties, so that groups and
 * role filters can be kept per master. A group lookup tries the master's own list first, then the
 * container located for the master's parent item group, then the one for the Jenkins root.
 * Permissions come from the global authorization strategy applied to the master. The group and
 * role-filter setters hand the owner and this container to the static helper. That helper also
 * finds, or creates and attaches, the property when the locator extension is asked for a master's
 * container. The master's remote context receives a role-matrix config on connection, and every 15
 * seconds while the local strategy is role-matrix.
 */
package com.cloudbees.opscenter.server.rbac;

import com.cloudbees.opscenter.context.RemoteContext;
import com.cloudbees.opscenter.context.RemoteContextContributor;
import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.model.ConnectedMasterProperty;
import com.cloudbees.opscenter.server.model.ConnectedMasterPropertyDescriptor;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.ItemGroup;
import hudson.model.PeriodicWork;
import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;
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
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategy;

import net.jcip.annotations.GuardedBy;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.StaplerRequest;

public class ConnectedMasterProxyGroupContainer extends ConnectedMasterProperty implements
        ProxyGroupContainer<ConnectedMaster, ConnectedMasterProxyGroupContainer> {

    /**
     * Read through getGroups, which replaces null with an empty list, so callers never see null
     * here.
     */
    @GuardedBy("this")
    private List<Group> groups;

    /**
     * Null means no filters. The mutators below always assign a fresh set rather than changing the
     * stored one in place.
     */
    @GuardedBy("this")
    private Set<String> roleFilters;

    /**
     * Transient, so it is not stored with the property; readResolve rebuilds it and the action
     * after loading.
     */
    private transient GroupContainerMixIn<ConnectedMasterProxyGroupContainer> mixIn = new GroupContainerMixIn(this);
    private transient GroupContainerAction<ConnectedMasterProxyGroupContainer> action = new GroupContainerAction(this);

    @DataBoundConstructor
    public ConnectedMasterProxyGroupContainer(List<Group> groups) {
        // Keeps the given list itself, unlike setGroups, which stores a copy.
        this.groups = groups;
    }

    public ConnectedMasterProxyGroupContainer() {
    }

    /**
     * Runs after deserialization. Transient fields come back null, so the mix-in and action must
     * be recreated before addGroup, deleteGroup or getUrl are used. Each loaded group is pointed
     * back at this container as its parent.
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
        // Without an owner, or when no locator claims the owner's item group, the root container
        // is returned. This makes the parent chain used by lookupGroup end at the Jenkins root.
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
     * Returns the stored list itself, not a copy, so changes made through it are changes to this
     * container's groups.
     */
    public synchronized List<Group> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }

    public synchronized void setGroups(List<Group> groups) {
        // Copies the list so that later changes to the caller's list do not reach this container.
        this.groups = new ArrayList<>(groups);
        helper.persist(owner, this);
    }

    public synchronized ConnectedMaster getContainer() {
        return owner;
    }

    public String getUrl() {
        // Built as the owner's URL, then the action's URL name, then a trailing slash. It assumes
        // an owner is set.
        return owner.getUrl() + action.getUrlName() + '/';
    }

    public void save() throws IOException {
        // Saving does nothing while no owner is bound.
        if (owner != null) {
            owner.save();
        }
    }

    public ACL getACL() {
        // Asks the global strategy for the ACL of the owning master. The two permission methods
        // below therefore check against the master, not against this property.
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
        // Hands out a copy, with null treated as empty, so callers can modify the result without
        // touching the stored filters.
        return new HashSet<>(roleFilters == null ? Collections.<String>emptySet() : roleFilters);
    }

    public synchronized void setRoleFilters(Set<String> roleFilters) {
        this.roleFilters = new HashSet<>(roleFilters);
        helper.persist(owner, this);
    }

    public synchronized void addRoleFilter(String roleName) {
        // Copy, modify, then replace. For example, stored {"a"} plus "b" yields a new set
        // {"a","b"}, which is assigned before persisting. Removing an absent name still replaces
        // the set and persists.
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
        // Names must match exactly, and the first local match wins. Only when nothing local
        // matches does the search move up the parent chain; the result is null if no container has
        // the name.
        for (Group g : getGroups()) {
            if (g.getName().equals(id)) {
                return g;
            }
        }
        GroupContainer parent = getParent();
        return parent == null ? null : parent.lookupGroup(id);
    }

    public GroupContainerMixIn<ConnectedMasterProxyGroupContainer> getTarget() {
        return mixIn;
    }

    @Override
    public ConnectedMasterProperty reconfigure(StaplerRequest req, net.sf.json.JSONObject from)
            throws hudson.model.Descriptor.FormException {
        // Ignores the submitted form, so groups and role filters survive reconfiguration
        // unchanged.
        return this;
    }

    public Collection<? extends Action> getConnectedMasterActions(ConnectedMaster master) {
        // Supplies two actions for the master page: this container's group UI and a Roles action
        // built for the given master.
        return Arrays.<Action>asList(action, new Roles(master));
    }

    @Override
    public void onConnected() {
        // Applies the same rule as RemoteContextRBACContributor at connect time. The config is set
        // only if the remote context reports a role-matrix strategy and the master has the
        // capability; otherwise any earlier config is cleared.
        if (owner != null) {
            RemoteContext context = owner.getRemoteContext();
            if (context.getInstance(AuthorizationStrategy.class) instanceof RoleMatrixAuthorizationStrategy
                    && owner.checkCapability(RoleMatrixAuthorizationConfig.class)) {
                context.setInstance(RoleMatrixAuthorizationConfig.class,
                        new ConnectedMasterRoleMatrixAuthorizationConfig(owner));
            } else {
                context.clearInstance(RoleMatrixAuthorizationConfig.class);
            }
        }
    }

    @Extension
    public static final class RemoteContextRBACContributor extends RemoteContextContributor<ConnectedMaster> {

        public RemoteContextRBACContributor() {
            super(ConnectedMaster.class);
        }

        @Override
        public void contribute(ConnectedMaster node, RemoteContext remoteContext) {
            if (remoteContext.getInstance(AuthorizationStrategy.class) instanceof RoleMatrixAuthorizationStrategy
                    && node.checkCapability(RoleMatrixAuthorizationConfig.class)) {
                remoteContext.setInstance(RoleMatrixAuthorizationConfig.class,
                        new ConnectedMasterRoleMatrixAuthorizationConfig(node));
            } else {
                remoteContext.clearInstance(RoleMatrixAuthorizationConfig.class);
            }
        }
    }

    @Extension
    public static final class NodeContextRBACUpdater extends PeriodicWork {

        @Override
        public long getRecurrencePeriod() {
            // 15000 milliseconds, so the refresh runs every 15 seconds.
            return 15000;
        }

        @Override
        protected void doRun() throws Exception {
            // When the local strategy is not role-matrix, no context is touched, so configs set
            // earlier stay in place until the next connect or contribution.
            if (Jenkins.getInstance().getAuthorizationStrategy() instanceof RoleMatrixAuthorizationStrategy) {
                for (ConnectedMaster master : Jenkins.getInstance().getAllItems(ConnectedMaster.class)) {
                    RemoteContext remoteContext = master.getRemoteContext();
                    // The contributor's rule: only masters using RBAC with the capability get the config.
                    new RemoteContextRBACContributor().contribute(master, remoteContext);
                }
            }
        }
    }

    @Extension
    public static final class DescriptorImpl extends ConnectedMasterPropertyDescriptor {

        @Override
        public String getDisplayName() {
            // Returns no display name for this property's descriptor.
            return null;
        }
    }

    /**
     * One static helper serves every instance. Its hooks let the locator find the property already
     * attached to a master, or create a new one and add it to the master's properties.
     */
    private static final GroupContainerLocator.PersistenceHelper<ConnectedMaster, ConnectedMasterProxyGroupContainer> helper =
            new GroupContainerLocator.PersistenceHelper<ConnectedMaster, ConnectedMasterProxyGroupContainer>() {
                @Override
                protected ConnectedMasterProxyGroupContainer findAttached(@Nonnull ConnectedMaster owner) {
                    ConnectedMasterProxyGroupContainer container = owner.getProperties()
                            .get(ConnectedMasterProxyGroupContainer.class);
                    if (container != null) {
                        // Rebinds the owner to the given master, so that later getUrl, save and
                        // persist calls act on it.
                        container.owner = owner;
                    }
                    return container;
                }

                @Override
                protected @Nonnull
                ConnectedMasterProxyGroupContainer create(@Nonnull ConnectedMaster owner) {
                    // Builds an empty container already bound to its owner; attach then adds it to
                    // the owner's property list.
                    ConnectedMasterProxyGroupContainer container = new ConnectedMasterProxyGroupContainer();
                    container.owner = owner;
                    return container;
                }

                @Override
                protected void attach(@Nonnull ConnectedMaster owner,
                        @Nonnull ConnectedMasterProxyGroupContainer container) throws IOException {
                    owner.getProperties().add(container);
                }
            };

    /**
     * Exposes the {@link ConnectedMasterProxyGroupContainer} of a {@link ConnectedMaster} as {@link GroupContainer}
     * allowing the standard groups UI to create subgroups when managing RBAC on the {@link ConnectedMaster}
     */
    @Extension
    public static class GroupContainerLocatorImpl extends GroupContainerLocator {

        protected boolean isLocatable(Class clazz) {
            return ConnectedMaster.class.isAssignableFrom(clazz);
        }

        @Override
        public GroupContainer get(Object container) {
            // Any object other than a connected master yields null, letting other locators handle
            // it.
            if (container instanceof ConnectedMaster) {
                ConnectedMaster master = ConnectedMaster.class.cast(container);
                return helper.getOrCreateGroupContainer(master);
            }
            return null;
        }
    }
}
