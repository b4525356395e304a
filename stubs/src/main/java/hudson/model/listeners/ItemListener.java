// Stand-in for the build server's core (written for this project): told when items are deleted.
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.model.Item;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only deletion is reported in this stub, unlike Jenkins, whose ItemListener also reports
 * creation, updates and renames.
 */
public abstract class ItemListener implements ExtensionPoint {
    public void onDeleted(Item item) {
    }

    public static void fireOnDeleted(Item item) {
        fire(l -> l.onDeleted(item));
    }

    private static void fire(Consumer<ItemListener> call) {
        for (ItemListener l : ExtensionList.lookup(ItemListener.class)) {
            try {
                call.accept(l);
            } catch (RuntimeException e) {
                Logger.getLogger(ItemListener.class.getName()).log(Level.WARNING, l.getClass().getName() + " failed", e);
            }
        }
    }
}
