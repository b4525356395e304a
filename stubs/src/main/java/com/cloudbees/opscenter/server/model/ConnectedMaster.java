// Stand-in for the remote-masters server (written for this project): a connected master, an item with its declared capabilities, its own strategy and its remote context.
package com.cloudbees.opscenter.server.model;

import com.cloudbees.opscenter.context.ItemRemoteContext;
import com.cloudbees.opscenter.context.RemoteContextContributor;
import hudson.ExtensionList;
import hudson.model.AbstractItem;
import hudson.model.ItemGroup;
import hudson.model.TopLevelItem;
import hudson.security.AuthorizationStrategy;
import java.util.HashSet;
import java.util.Set;

public class ConnectedMaster extends AbstractItem implements TopLevelItem {
    private final Set<String> capabilities = new HashSet<>();
    private final AuthorizationStrategy strategy;
    private transient ItemRemoteContext remoteContext;

    public ConnectedMaster(ItemGroup parent, String name, AuthorizationStrategy strategy, Class<?>... capabilities) {
        super(parent, name);
        this.strategy = strategy;
        for (Class<?> c : capabilities) {
            this.capabilities.add(c.getName());
        }
    }

    public boolean checkCapability(Class<?> capability) {
        return capabilities.contains(capability.getName());
    }

    public synchronized ItemRemoteContext getRemoteContext() {
        if (remoteContext == null) remoteContext = new ItemRemoteContext();
        return remoteContext;
    }

    /** The master connects: it reports its own strategy, then each contributor for its type fills its context. */
    @SuppressWarnings("unchecked")
    public void onConnected() {
        ItemRemoteContext context = getRemoteContext();
        context.receiveInstance(AuthorizationStrategy.class, strategy);
        for (RemoteContextContributor<?> c : ExtensionList.lookup(RemoteContextContributor.class)) {
            if (c.getType().isInstance(this)) ((RemoteContextContributor<Object>) c).contribute(this, context);
        }
    }
}
