// Stand-in for the remote-masters server (written for this project): configuration shared with connected masters, an item of the host.
package com.cloudbees.opscenter.server.config;

import hudson.model.AbstractItem;
import hudson.model.ItemGroup;
import hudson.model.TopLevelItem;

public class SharedConfiguration extends AbstractItem implements TopLevelItem {
    public SharedConfiguration(ItemGroup parent, String name) {
        super(parent, name);
    }
}
