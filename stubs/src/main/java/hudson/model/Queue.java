// Stand-in for the build server's core (written for this project): tasks waiting to run; maintain() runs them, and the running instance calls it on a timer.
package hudson.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Queue {
    private static final Logger LOGGER = Logger.getLogger(Queue.class.getName());
    private final List<Item> items = new ArrayList<>();
    private final Object running = new Object();

    /** Adds the task unless an equal one already waits; returns the waiting item. */
    public synchronized Item schedule(Task task, int quietPeriod) {
        for (Item i : items) {
            if (i.task.equals(task)) return i;
        }
        Item i = new Item(task);
        items.add(i);
        return i;
    }

    public synchronized Item[] getItems() {
        return items.toArray(new Item[0]);
    }

    /** Runs each task waiting now, in order, removing it first; one run at a time, so a caller sees its tasks done. */
    public void maintain() {
        synchronized (running) {
            for (Item i : getItems()) {
                synchronized (this) {
                    if (!items.remove(i)) continue;
                }
                try {
                    i.task.createExecutable().run();
                } catch (Throwable t) {
                    LOGGER.log(Level.WARNING, "Task " + i.task.getName() + " failed", t);
                }
            }
        }
    }

    public interface Task {
        String getName();

        String getDisplayName();

        Executable createExecutable() throws IOException;
    }

    public interface Executable extends Runnable {
    }

    public static class Item {
        public final Task task;

        public Item(Task task) {
            this.task = task;
        }
    }
}
