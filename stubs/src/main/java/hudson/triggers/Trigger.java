// Stand-in for the build server's core (written for this project): something started with an item that may run it.
package hudson.triggers;

import hudson.model.Describable;
import hudson.model.Item;
import jenkins.model.Jenkins;

public abstract class Trigger<J extends Item> implements Describable<Trigger<?>> {
    protected transient J job;

    public void start(J project, boolean newInstance) {
        this.job = project;
    }

    public void stop() {
    }

    public void run() {
    }

    @Override
    public TriggerDescriptor getDescriptor() {
        return (TriggerDescriptor) Jenkins.get().getDescriptorOrDie(getClass());
    }
}
