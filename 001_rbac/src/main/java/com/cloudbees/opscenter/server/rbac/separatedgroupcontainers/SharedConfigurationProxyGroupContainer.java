/*
 * Gives each SharedConfiguration its own RBAC group container, built on first request and cached
 * per configuration object by the locator. The locator's loader creates a container around the
 * owner and reads its groups from XML. The action factory exposes that cached container's action,
 * plus a fresh Roles action, on every configuration. The item listener drops the cache entry when
 * the configuration is deleted. Parent lookup climbs to the container of the owner's item group,
 * falling back to the Jenkins root container.
 */
package com.cloudbees.opscenter.server.rbac.separatedgroupcontainers;

import com.cloudbees.opscenter.server.config.SharedConfiguration;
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
 * GroupContainer for {@link SharedConfiguration}.
 */
@ExportedBean
public class SharedConfigurationProxyGroupContainer<S extends SharedConfiguration> extends StandardProxyGroupContainer<S, SharedConfigurationProxyGroupContainer<S>> {

    private static final Logger LOGGER = Logger.getLogger(SharedConfigurationProxyGroupContainer.class.getName());

    private static final long serialVersionUID = 4381973321219302980L;

    /**
     * Transient, so these are absent after deserialization; every constructor and readResolve
     * rebuilds both around this instance.
     */
    private transient GroupContainerMixIn<SharedConfigurationProxyGroupContainer<S>> mixIn;
    private transient GroupContainerAction<SharedConfigurationProxyGroupContainer<S>> action;

    @DataBoundConstructor
    public SharedConfigurationProxyGroupContainer(List<Group> groups) {
        super(groups);
        // Built after super so the mix-in and action wrap a fully constructed container.
        mixIn = new GroupContainerMixIn<>(this);
        action = new GroupContainerAction<>(this);
    }

    public SharedConfigurationProxyGroupContainer(S owner) {
        super(owner);
        mixIn = new GroupContainerMixIn<>(this);
        action = new GroupContainerAction<>(this);
    }

    @Override
    protected Object readResolve() {
        // Groups loaded from XML still point at no container, so after the base class resolves,
        // each group's parent is reset to this instance.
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
    public synchronized List<Group> getGroups() {
        return super.getGroups();
    }

    @Exported
    @Override
    public synchronized Set<String> getRoleFilters() {
        return super.getRoleFilters();
    }

    @Override
    public GroupContainer getParent() {
        // With no owner there is nothing to climb from, so the inheritance chain ends here with
        // null.
        S owner = getContainer();
        if (owner == null) {
            return null;
        }
        ItemGroup parent = owner.getParent();
        // For a configuration inside a folder that has its own container, that folder's container
        // is the parent; otherwise the locator returns null and the root container is used.
        GroupContainer container = GroupContainerLocator.locate(parent);
        if (container != null) {
            return container;
        }
        // Default to global level
        return GroupContainerLocator.locate(Jenkins.get());
    }

    @Override
    public String getUrl() {
        SharedConfiguration shared = getContainer();
        if (shared == null) {
            return null;
        }
        // Appends the action's URL name to the owner's URL, so an owner URL of a/ and an action
        // URL name of g give a/g/.
        return shared.getUrl() + action.getUrlName() + "/";
    }

    @Restricted(NoExternalUse.class)
    public XmlFile getConfigFile() {
        S container = getContainer();
        if (container == null) {
            return null;
        }
        File configFolder = container.getRootDir();
        // RBAC settings live beside the owner's own files, as nectar-rbac.xml in its root
        // directory; null is returned when there is no owner.
        return new XmlFile(new File(configFolder, "nectar-rbac.xml"));
    }

    @Override
    public ACL getACL() {
        // Permission checks defer to the global authorization strategy evaluated against the
        // owning configuration.
        return Jenkins.get().getAuthorizationStrategy().getACL(getContainer());
    }

    @Override
    public Object getContainerTarget() {
        return getContainer();
    }

    @Override
    public GroupContainerMixIn<SharedConfigurationProxyGroupContainer<S>> getTarget() {
        return mixIn;
    }

    @Extension
    public static final class TransientProjectActionFactoryImpl extends TransientActionFactory<SharedConfiguration> {

        @Override
        public Class<SharedConfiguration> type() {
            return SharedConfiguration.class;
        }

        @Override
        public Collection<? extends Action> createFor(@NonNull SharedConfiguration shared) {
            // Fetches the action from the cached container rather than building a new one, so
            // repeated requests for the same configuration share one container and its loaded
            // groups.
            return Arrays.asList(
                    GroupContainerLocatorImpl.getInstance().getOrCreateGroupContainer(shared).action,
                    new Roles(shared)
            );
        }
    }

    @Extension
    public static class GroupContainerLocatorImpl extends GroupContainerLocator<SharedConfigurationProxyGroupContainer> {

        @Restricted(NoExternalUse.class)
        @VisibleForTesting
        public final Cache<SharedConfiguration, SharedConfigurationProxyGroupContainer> sharedGroupContainersCache =
                Caffeine.newBuilder()
                // the GroupContainer objects will be eligible for forced eviction when their key SharedConfiguration objects
                // are not referred to outside this cache
                .weakKeys()
                .build();

        private SharedConfigurationProxyGroupContainer getOrCreateGroupContainer(SharedConfiguration shared) {
            // The loader runs at most once per key while the entry is present. If reading the XML
            // fails, the error is logged and the container is still cached, so no retry happens
            // until the entry is invalidated or collected.
            return sharedGroupContainersCache.get(shared, owner -> {
                SharedConfigurationProxyGroupContainer c = new SharedConfigurationProxyGroupContainer<>(owner);
                try {
                    c.loadFromXml();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Error reading the rbac configuration of the shared configuration " + shared.getDisplayName(), e);
                }
                return c;
            });
        }

        @Override
        protected boolean isLocatable(Class clazz) {
            // Claims the class and any subclass of SharedConfiguration.
            return SharedConfiguration.class.isAssignableFrom(clazz);
        }

        @Override
        public GroupContainer get(Object owner) {
            // Any owner that is not a SharedConfiguration, including null, gets null so other
            // locators can answer.
            if (owner instanceof SharedConfiguration) {
                return getOrCreateGroupContainer((SharedConfiguration) owner);
            }
            return null;
        }

        private static GroupContainerLocatorImpl getInstance() {
            // lookupSingleton throws unless exactly one instance of this extension is registered.
            return ExtensionList.lookupSingleton(GroupContainerLocatorImpl.class);
        }
    }

    @Extension
    public static class SharedConfigurationProxyGroupContainerListener extends ItemListener {

        @Override
        public void onDeleted(@NonNull Item item) {
            if (item instanceof SharedConfiguration) {
                // Removes the entry at deletion time instead of waiting for the weak key to be
                // garbage collected.
                GroupContainerLocatorImpl.getInstance().sharedGroupContainersCache.invalidate((SharedConfiguration) item);
            }
        }
    }
}
