// Stand-in for the build server's core (written for this project): something started with an item that may run it.
package hudson.triggers;

import hudson.model.Describable;
import hudson.model.Item;

public abstract class Trigger<J extends Item> implements Describable<Trigger<?>> {
    public void start(J project, boolean newInstance) {
    }

    public void stop() {
    }

    public void run() {
    }
}
