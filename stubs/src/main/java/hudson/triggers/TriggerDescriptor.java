// Stand-in for the build server's core (written for this project): the descriptor of a trigger.
package hudson.triggers;

import hudson.model.Descriptor;
import hudson.model.Item;

public abstract class TriggerDescriptor extends Descriptor<Trigger<?>> {
    protected TriggerDescriptor() {
    }

    public abstract boolean isApplicable(Item item);
}
