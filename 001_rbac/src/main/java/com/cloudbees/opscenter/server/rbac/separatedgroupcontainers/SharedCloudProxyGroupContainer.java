/*
 * Holds RBAC groups and role filters for each shared cloud, persisted as nectar-rbac.xml in the
 * cloud's root directory. Each container is parented to the container of the enclosing item group,
 * or failing that to the one for Jenkins. A locator extension creates each container on first
 * request, loads it from XML and keeps it in a weak-keyed Caffeine cache. The action factory
 * reaches containers through that cache, so each cloud gets the same container's action plus a
 * Roles action. A listener evicts a cloud's entry when the cloud is deleted.
 */
package com.cloudbees.opscenter.server.rbac.separatedgroupcontainers;

import com.cloudbees.opscenter.server.model.SharedCloud;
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

@ExportedBean
public class SharedCloudProxyGroupContainer<S extends SharedCloud>
        extends StandardProxyGroupContainer<S, SharedCloudProxyGroupContainer<S>> {

    private static final Logger LOGGER = Logger.getLogger(SharedCloudProxyGroupContainer.class.getName());
    private static final long serialVersionUID = 6272034398420503354L;

    /**
     * Not serialized; both constructors and readResolve rebuild these two helpers, since
     * deserialization skips constructors.
     */
    private transient GroupContainerMixIn<SharedCloudProxyGroupContainer<S>> mixIn;
    private transient GroupContainerAction<SharedCloudProxyGroupContainer<S>> action;

    @DataBoundConstructor
    public SharedCloudProxyGroupContainer(List<Group> groups) {
        super(groups);
        this.mixIn = new GroupContainerMixIn<>(this);
        this.action = new GroupContainerAction<>(this);
    }

    public SharedCloudProxyGroupContainer(S owner) {
        super(owner);
        this.mixIn = new GroupContainerMixIn<>(this);
        this.action = new GroupContainerAction<>(this);
    }

    @Override
    protected Object readResolve() {
        // Once the superclass has resolved, the helpers are recreated and every group is
        // re-parented to this instance.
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
     * Uses the container of the cloud's item group when one is located, otherwise the
     * Jenkins-level container; returns null without an owner.
     */
    @Override
    public GroupContainer getParent() {
        final S owner = getContainer();
        if (owner == null) return null;
        ItemGroup parent = owner.getParent();
        GroupContainer container = GroupContainerLocator.locate(parent);
        if (container != null) return container;
        return GroupContainerLocator.locate(Jenkins.get());
    }

    public String getUrl() {
        final S cloud = getContainer();
        if (cloud == null) return null;
        // Builds the cloud URL, then the action's URL name, then a trailing slash; returns null
        // when no cloud is attached.
        return cloud.getUrl() + action.getUrlName() + "/";
    }

    @Restricted(NoExternalUse.class)
    public XmlFile getConfigFile() {
        final S container = getContainer();
        if (container == null) return null;
        File configFolder = container.getRootDir();
        // Each cloud stores its settings in its own root directory; returns null when there is no
        // owner.
        return new XmlFile(new File(configFolder, "nectar-rbac.xml"));
    }

    public ACL getACL() {
        // The installed strategy decides the ACL for the owning cloud, which may be null.
        return Jenkins.get().getAuthorizationStrategy().getACL(getContainer());
    }

    public Object getContainerTarget() {
        return getContainer();
    }

    @Override
    public GroupContainerMixIn<SharedCloudProxyGroupContainer<S>> getTarget() {
        return this.mixIn;
    }

    @Extension
    public static final class TransientProjectActionFactoryImpl extends TransientActionFactory<SharedCloud> {

        @Override
        public Class<SharedCloud> type() {
            return SharedCloud.class;
        }

        @Override
        public Collection<? extends Action> createFor(@NonNull SharedCloud cloud) {
            // Getting the container through the cached locator keeps one container per cloud, so
            // the action and locator lookups share state.
            return Arrays.<Action>asList(GroupContainerLocatorImpl.getInstance().getOrCreateGroupContainer(cloud).action,
                    new Roles(cloud));
        }

    }

    @Extension
    public static class GroupContainerLocatorImpl extends GroupContainerLocator<SharedCloudProxyGroupContainer> {

        /**
         * Weak keys compare clouds by identity and let a cloud no longer referenced elsewhere drop
         * out of the cache on its own.
         */
        @Restricted(NoExternalUse.class)
        @VisibleForTesting
        public final Cache<SharedCloud, SharedCloudProxyGroupContainer> cloudGroupContainersCache =
                Caffeine.newBuilder().weakKeys().build();

        private SharedCloudProxyGroupContainer getOrCreateGroupContainer(final SharedCloud cloud) {
            // The loader runs once per absent cloud. A failed XML read is logged, and the
            // container as constructed is still cached and returned, with no retry until eviction.
            return cloudGroupContainersCache.get(cloud, owner -> {
                final SharedCloudProxyGroupContainer c = new SharedCloudProxyGroupContainer(owner);
                try {
                    c.loadFromXml();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE,
                            "Error reading the rbac configuration of the shared cloud "
                                    + cloud.getDisplayName(), e);
                }
                return c;
            });
        }

        @Override
        protected boolean isLocatable(Class clazz) {
            // Matches SharedCloud and every subclass of it.
            return SharedCloud.class.isAssignableFrom(clazz);
        }

        @Override
        public GroupContainer get(Object owner) {
            // Returns null for owners that are not a SharedCloud.
            if (owner instanceof SharedCloud) {
                return getOrCreateGroupContainer((SharedCloud) owner);
            }
            return null;
        }

        private static GroupContainerLocatorImpl getInstance() {
            // Returns the one registered locator, so the factory and the listener see the same
            // cache.
            return ExtensionList.lookupSingleton(GroupContainerLocatorImpl.class);
        }
    }

    @Extension
    public static class SharedCloudProxyGroupContainerListener extends ItemListener {
        @Override
        public void onDeleted(@NonNull Item item) {
            if (item instanceof SharedCloud) {
                // Evicts a deleted cloud's container at once rather than waiting for its weak key
                // to be collected.
                GroupContainerLocatorImpl.getInstance().cloudGroupContainersCache
                        .invalidate((SharedCloud) item);
            }
        }
    }

}
