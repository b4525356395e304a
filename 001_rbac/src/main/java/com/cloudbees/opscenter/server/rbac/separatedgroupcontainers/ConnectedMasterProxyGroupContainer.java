/*
 * Keeps RBAC groups and role filters for each connected master in its own container, persisted as
 * nectar-rbac.xml in the master's root directory. A locator extension caches one container per
 * master in a weak-keyed Caffeine cache, creating it and loading it from XML on first request. A
 * listener evicts the entry when the master is deleted. An action factory gives every master the
 * container's action and a Roles action. A contributor, and a periodic task every 15 seconds, put
 * a ConnectedMasterRoleMatrixAuthorizationConfig into a master's remote context when the
 * role-matrix strategy is active both here and in that context and the master has the capability;
 * otherwise they clear it.
 */
package com.cloudbees.opscenter.server.rbac.separatedgroupcontainers;

import com.cloudbees.opscenter.context.ItemRemoteContext;
import com.cloudbees.opscenter.context.RemoteContext;
import com.cloudbees.opscenter.context.RemoteContextContributor;
import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.rbac.ConnectedMasterRoleMatrixAuthorizationConfig;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.XmlFile;
import hudson.model.Action;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.PeriodicWork;
import hudson.model.listeners.ItemListener;
import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.model.JenkinsLocationConfiguration;
import jenkins.model.TransientActionFactory;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerAction;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.GroupContainerMixIn;
import nectar.plugins.rbac.groups.StandardProxyGroupContainer;
import nectar.plugins.rbac.roles.Roles;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategy;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

@ExportedBean
public class ConnectedMasterProxyGroupContainer<M extends ConnectedMaster>
        extends StandardProxyGroupContainer<M, ConnectedMasterProxyGroupContainer<M>> {

    private static final Logger LOGGER = Logger.getLogger(ConnectedMasterProxyGroupContainer.class.getName());
    private static final long serialVersionUID = -5700343447627843106L;

    /**
     * Transient helpers are recreated by both constructors and by readResolve, because
     * deserialization does not run constructors.
     */
    private transient GroupContainerMixIn<ConnectedMasterProxyGroupContainer<M>> mixIn = null;
    private transient GroupContainerAction<ConnectedMasterProxyGroupContainer<M>> action = null;

    @DataBoundConstructor
    public ConnectedMasterProxyGroupContainer(List<Group> groups) {
        super(groups);
        this.mixIn = new GroupContainerMixIn<>(this);
        this.action = new GroupContainerAction<>(this);
    }

    public ConnectedMasterProxyGroupContainer(M owner) {
        super(owner);
        this.mixIn = new GroupContainerMixIn<>(this);
        this.action = new GroupContainerAction<>(this);
    }

    @Override
    protected Object readResolve() {
        // After the superclass resolve, the helpers are rebuilt and each group's parent is set
        // back to this instance, so every group points to the container that now holds it.
        super.readResolve();
        this.mixIn = new GroupContainerMixIn<>(this);
        this.action = new GroupContainerAction<>(this);
        for (Group g: getGroups()) {
            g.setParent(this);
        }
        return this;
    }

    @Override
    @Exported
    public List<Group> getGroups() {
        return super.getGroups();
    }

    @Override
    @Exported
    public Set<String> getRoleFilters() {
        return super.getRoleFilters();
    }

    /**
     * Walks up from the owner to its enclosing item group and uses that group's container. If none
     * is located, it falls back to the root Jenkins container. With no owner it returns null.
     */
    @Override
    public GroupContainer getParent() {
        final M owner = getContainer();
        if (owner == null) return null;
        ItemGroup parent = owner.getParent();
        GroupContainer container = GroupContainerLocator.locate(parent);
        if (container != null) return container;
        return GroupContainerLocator.locate(Jenkins.get());
    }

    public String getUrl() {
        final M master = getContainer();
        if (master == null) return null;
        // The action's URL name is appended directly to the master URL and a slash is added at the
        // end; returns null when no master is attached.
        return master.getUrl() + action.getUrlName() + "/";
    }

    @Restricted(NoExternalUse.class)
    public XmlFile getConfigFile() {
        final M container = getContainer();
        if (container == null) return null;
        File configFolder = container.getRootDir();
        // Each master keeps its RBAC settings in a separate nectar-rbac.xml under its own root
        // directory, so containers never share a file.
        return new XmlFile(new File(configFolder, "nectar-rbac.xml"));
    }

    public ACL getACL() {
        // Delegates to whatever authorization strategy is installed, passing the owner, which can
        // be null.
        return Jenkins.get().getAuthorizationStrategy().getACL(getContainer());
    }

    public Object getContainerTarget() {
        return getContainer();
    }

    @Override
    public GroupContainerMixIn<ConnectedMasterProxyGroupContainer<M>> getTarget() {
        return this.mixIn;
    }

    @Extension
    public static final class TransientProjectActionFactoryImpl extends TransientActionFactory<ConnectedMaster> {

        @Override
        public Class<ConnectedMaster> type() {
            return ConnectedMaster.class;
        }

        @Override
        public Collection<? extends Action> createFor(@NonNull ConnectedMaster master) {
            // Going through the locator's cache means repeated calls for the same master reuse one
            // container, so this action shares state with the container that get returns.
            return Arrays.<Action>asList(GroupContainerLocatorImpl.getInstance().getOrCreateGroupContainer(master).action,
                    new Roles(master));
        }

    }

    @Extension
    public static class GroupContainerLocatorImpl extends GroupContainerLocator<ConnectedMasterProxyGroupContainer> {

        /**
         * Weak keys let a master be garbage collected without explicit eviction. They also make
         * lookups compare masters by identity rather than by equals.
         */
        @Restricted(NoExternalUse.class)
        @VisibleForTesting
        public final Cache<ConnectedMaster, ConnectedMasterProxyGroupContainer> groupContainersCache =
                Caffeine.newBuilder().weakKeys().build();

        private ConnectedMasterProxyGroupContainer getOrCreateGroupContainer(final ConnectedMaster master) {
            // Caffeine runs the loader once for an absent key. If the XML load fails, the error is
            // logged but the container as constructed is still cached and returned, so loading is
            // not retried until the entry is evicted.
            return groupContainersCache.get(master, owner -> {
                final ConnectedMasterProxyGroupContainer c = new ConnectedMasterProxyGroupContainer(owner);
                try {
                    c.loadFromXml();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE,
                            "Error reading the rbac configuration of the connected master "
                                    + master.getDisplayName(), e);
                }
                return c;
            });
        }

        @Override
        protected boolean isLocatable(Class clazz) {
            // Claims ConnectedMaster and any subclass of it.
            return ConnectedMaster.class.isAssignableFrom(clazz);
        }

        @Override
        public GroupContainer get(Object owner) {
            // Any owner that is not a ConnectedMaster gets null here.
            if (owner instanceof ConnectedMaster) {
                return getOrCreateGroupContainer((ConnectedMaster) owner);
            }
            return null;
        }

        private static GroupContainerLocatorImpl getInstance() {
            // Looks up the single registered instance, so the action factory and the listener work
            // on the same cache.
            return ExtensionList.lookupSingleton(GroupContainerLocatorImpl.class);
        }
    }

    @Extension
    public static class ConnectedMasterProxyGroupContainerListener extends ItemListener {
        @Override
        public void onDeleted(@NonNull Item item) {
            if (item instanceof ConnectedMaster) {
                // Drops a deleted master's container right away instead of waiting for its weak
                // key to be collected.
                GroupContainerLocatorImpl.getInstance().groupContainersCache
                        .invalidate((ConnectedMaster) item);
            }
        }
    }

    private static boolean isActive() {
        Jenkins jenkins = Jenkins.getInstance();
        // Counts as active only while the installed strategy is the role-matrix one; a null
        // Jenkins instance counts as inactive.
        return jenkins != null && jenkins.getAuthorizationStrategy() instanceof RoleMatrixAuthorizationStrategy;
    }

    @Extension
    public static final class RemoteContextRBACContributor
        extends RemoteContextContributor<ConnectedMaster>{

        public RemoteContextRBACContributor() {
            super(ConnectedMaster.class);
        }

        @Override
        public void contribute(ConnectedMaster node, RemoteContext context) {
            // The config is set only when three conditions hold: RBAC is active here, the
            // context's own strategy is role-matrix, and the master has the capability. Every
            // other case clears it, so an earlier config does not linger.
            if (isActive()) {
                if (context.getInstance(AuthorizationStrategy.class) instanceof RoleMatrixAuthorizationStrategy
                        && node.checkCapability(RoleMatrixAuthorizationConfig.class)) {
                    context.setInstance(RoleMatrixAuthorizationConfig.class, new ConnectedMasterRoleMatrixAuthorizationConfig(node));
                } else {
                    context.clearInstance(RoleMatrixAuthorizationConfig.class);
                }
            } else {
                context.clearInstance(RoleMatrixAuthorizationConfig.class);
            }
        }
    }

    @Extension
    public static final class NodeContextRBACUpdater extends PeriodicWork {
        @Override
        public long getRecurrencePeriod() {
            // PeriodicWork takes milliseconds, so 15 * 1000 schedules a run every 15 seconds.
            return 15 * 1000;
        }

        @Override
        protected void doRun() throws Exception {
            Jenkins jenkins = Jenkins.getInstance();
            if (jenkins != null) {
                JenkinsLocationConfiguration locationConfiguration = JenkinsLocationConfiguration.get();
                // Without a configured root URL, the run does nothing and leaves every context as
                // it was.
                if (locationConfiguration != null && locationConfiguration.getUrl() != null) {
                    if (isActive()) {
                        // Applies the same checks as the contributor to each master on every run,
                        // so contexts follow later changes to a strategy or a capability.
                        for (ConnectedMaster master : jenkins.getAllItems(ConnectedMaster.class)) {
                            ItemRemoteContext context = master.getRemoteContext();
                            if (context.getInstance(AuthorizationStrategy.class) instanceof RoleMatrixAuthorizationStrategy
                                    && master.checkCapability(RoleMatrixAuthorizationConfig.class)) {
                                context.setInstance(RoleMatrixAuthorizationConfig.class, new ConnectedMasterRoleMatrixAuthorizationConfig(master));
                            } else {
                                context.clearInstance(RoleMatrixAuthorizationConfig.class);
                            }
                        }
                    } else {
                        // With RBAC inactive here, the config is removed from every master's
                        // context.
                        for (ConnectedMaster master : jenkins.getAllItems(ConnectedMaster.class)) {
                            master.getRemoteContext().clearInstance(RoleMatrixAuthorizationConfig.class);
                        }
                    }
                }
            }
        }
    }

}
