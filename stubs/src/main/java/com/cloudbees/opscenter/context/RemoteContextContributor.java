// Stand-in for the remote-masters server (written for this project): adds values to the remote context of each node of its type when it connects.
package com.cloudbees.opscenter.context;

import hudson.ExtensionPoint;

public abstract class RemoteContextContributor<T> implements ExtensionPoint {
    private final Class<T> type;

    protected RemoteContextContributor(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    public abstract void contribute(T node, RemoteContext context);
}
