// Stand-in for the build server's core (written for this project): told when items are created, deleted or renamed.
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.model.Item;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ItemListener implements ExtensionPoint {
    public void onCreated(Item item) {
    }

    public void onDeleted(Item item) {
    }

    public void onRenamed(Item item, String oldName, String newName) {
    }

    public static void fireOnCreated(Item item) {
        fire(l -> l.onCreated(item));
    }

    public static void fireOnDeleted(Item item) {
        fire(l -> l.onDeleted(item));
    }

    public static void fireOnRenamed(Item item, String oldName, String newName) {
        fire(l -> l.onRenamed(item, oldName, newName));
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
