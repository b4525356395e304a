// Stand-in for the remote-masters server (written for this project): an agent shared with connected masters, an item of the host.
package com.cloudbees.opscenter.server.model;

import hudson.model.AbstractItem;
import hudson.model.ItemGroup;
import hudson.model.TopLevelItem;

public class SharedSlave extends AbstractItem implements TopLevelItem {
    public SharedSlave(ItemGroup parent, String name) {
        super(parent, name);
    }
}
