// Stand-in for the build server's core (written for this project): an item held directly by the root.
package hudson.model;

import jenkins.model.Jenkins;

public interface TopLevelItem extends Item, Describable<TopLevelItem> {
    @Override
    default TopLevelItemDescriptor getDescriptor() {
        return (TopLevelItemDescriptor) Jenkins.get().getDescriptorOrDie(getClass());
    }
}
