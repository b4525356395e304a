/*
 * Attaches a separate RBAC group container to every SharedSlave, held in a weak-keyed cache owned
 * by the locator extension. The first request for an agent builds a container, loads its groups
 * from nectar-rbac.xml under the agent's root directory, and caches it. The action factory then
 * serves that container's action and a Roles action for the agent. Deleting the agent evicts its
 * entry. Inherited groups come from the container of the agent's item group, or from the root
 * container when that group has none.
 */
package com.cloudbees.opscenter.server.rbac.separatedgroupcontainers;

import com.cloudbees.opscenter.server.model.SharedSlave;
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
import hudson.model.listeners.ItemListener;
import hudson.security.ACL;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerAction;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.GroupContainerMixIn;
import nectar.plugins.rbac.groups.StandardProxyGroupContainer;
import nectar.plugins.rbac.roles.Roles;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * GroupContainer for {@link SharedSlave}.
 */
@ExportedBean
public class SharedSlaveProxyGroupContainer<S extends SharedSlave> extends StandardProxyGroupContainer<S, SharedSlaveProxyGroupContainer<S>> {

    private static final Logger LOGGER = Logger.getLogger(SharedSlaveProxyGroupContainer.class.getName());

    private static final long serialVersionUID = 5979151565140756770L;

    /**
     * Neither field survives serialization, so both are recreated in each constructor and again in
     * readResolve.
     */
    private transient GroupContainerMixIn<SharedSlaveProxyGroupContainer<S>> mixIn;
    private transient GroupContainerAction<SharedSlaveProxyGroupContainer<S>> action;

    @DataBoundConstructor
    public SharedSlaveProxyGroupContainer(List<Group> groups) {
        super(groups);
        mixIn = new GroupContainerMixIn<>(this);
        action = new GroupContainerAction<>(this);
    }

    public SharedSlaveProxyGroupContainer(S owner) {
        super(owner);
        mixIn = new GroupContainerMixIn<>(this);
        action = new GroupContainerAction<>(this);
    }

    @Override
    protected Object readResolve() {
        // After the base class resolves, every deserialized group is re-linked to this container
        // as its parent, since the link is not restored from XML.
        super.readResolve();
        mixIn = new GroupContainerMixIn<>(this);
        action = new GroupContainerAction<>(this);
        for (Group g : this.getGroups()) {
            g.setParent(this);
        }
        return this;
    }

    @Exported
    @Override
    public List<Group> getGroups() {
        return super.getGroups();
    }

    @Exported
    @Override
    public Set<String> getRoleFilters() {
        return super.getRoleFilters();
    }

    @Override
    public GroupContainer getParent() {
        // An agent-less container has no parent to inherit from, so it yields null.
        S owner = getContainer();
        if (owner == null) {
            return null;
        }
        ItemGroup parent = owner.getParent();
        // The owner's item group is tried first; when no locator handles it, the Jenkins root
        // container is returned instead.
        GroupContainer container = GroupContainerLocator.locate(parent);
        if (container != null) {
            return container;
        }
        // Default to global level
        return GroupContainerLocator.locate(Jenkins.get());
    }

    @Override
    public String getUrl() {
        SharedSlave shared = getContainer();
        if (shared == null) {
            return null;
        }
        // Builds the URL from the owner's URL followed by the action's URL name and a slash, e.g.
        // agent URL s/ and URL name g produce s/g/.
        return shared.getUrl() + action.getUrlName() + "/";
    }

    @Restricted(NoExternalUse.class)
    public XmlFile getConfigFile() {
        S container = getContainer();
        if (container == null) {
            return null;
        }
        // Returns null without an owner; otherwise the file sits in the owner's root directory,
        // separate from its main configuration.
        File configFolder = container.getRootDir();
        return new XmlFile(new File(configFolder, "nectar-rbac.xml"));
    }

    @Override
    public ACL getACL() {
        // Permissions come from the current global authorization strategy applied to the owning
        // agent.
        return Jenkins.get().getAuthorizationStrategy().getACL(getContainer());
    }

    @Override
    public Object getContainerTarget() {
        return getContainer();
    }

    @Override
    public GroupContainerMixIn<SharedSlaveProxyGroupContainer<S>> getTarget() {
        return mixIn;
    }

    @Extension
    public static final class TransientProjectActionFactoryImpl extends TransientActionFactory<SharedSlave> {

        @Override
        public Class<SharedSlave> type() {
            return SharedSlave.class;
        }

        @Override
        public Collection<? extends Action> createFor(@NonNull SharedSlave shared) {
            // Uses the cached container's action, so the page shows the same groups that the
            // locator hands to permission lookups.
            return Arrays.asList(
                    GroupContainerLocatorImpl.getInstance().getOrCreateGroupContainer(shared).action,
                    new Roles(shared)
            );
        }
    }

    @Extension
    public static class GroupContainerLocatorImpl extends GroupContainerLocator<SharedSlaveProxyGroupContainer> {

        @Restricted(NoExternalUse.class)
        @VisibleForTesting
        public final Cache<SharedSlave, SharedSlaveProxyGroupContainer> sharedGroupContainersCache =
                Caffeine.newBuilder()
                        // the GroupContainer objects will be eligible for forced eviction when their key SharedSlave objects
                        // are not referred to outside this cache
                        .weakKeys()
                        .build();

        private SharedSlaveProxyGroupContainer getOrCreateGroupContainer(SharedSlave shared) {
            // Creates and loads a container only when the agent has no entry. A read failure is
            // logged at SEVERE, and the partly loaded container is kept until the entry goes away.
            return sharedGroupContainersCache.get(shared, owner -> {
                SharedSlaveProxyGroupContainer c = new SharedSlaveProxyGroupContainer<>(owner);
                try {
                    c.loadFromXml();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Error reading the rbac configuration of the shared agent " + shared.getDisplayName(), e);
                }
                return c;
            });
        }

        @Override
        protected boolean isLocatable(Class clazz) {
            // Any subclass of SharedSlave is accepted.
            return SharedSlave.class.isAssignableFrom(clazz);
        }

        @Override
        public GroupContainer get(Object owner) {
            // Other owner types, and null, yield null.
            if (owner instanceof SharedSlave) {
                return getOrCreateGroupContainer((SharedSlave) owner);
            }
            return null;
        }

        private static GroupContainerLocatorImpl getInstance() {
            // Throws unless exactly one registered instance exists.
            return ExtensionList.lookupSingleton(GroupContainerLocatorImpl.class);
        }
    }

    @Extension
    public static class SharedSlaveProxyGroupContainerListener extends ItemListener {

        @Override
        public void onDeleted(@NonNull Item item) {
            if (item instanceof SharedSlave) {
                // Evicts the deleted agent's container right away, without waiting for garbage
                // collection of the weak key.
                GroupContainerLocatorImpl.getInstance().sharedGroupContainersCache.invalidate((SharedSlave) item);
            }
        }
    }
}
