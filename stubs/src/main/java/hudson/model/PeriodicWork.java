// Stand-in for the build server's core (written for this project): work the host runs on a timer at its recurrence period.
package hudson.model;

import hudson.ExtensionPoint;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PeriodicWork implements ExtensionPoint, Runnable {
    protected static final long MIN = 60000;

    public abstract long getRecurrencePeriod();

    public long getInitialDelay() {
        return getRecurrencePeriod();
    }

    protected abstract void doRun() throws Exception;

    @Override
    public final void run() {
        try {
            doRun();
        } catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, getClass().getName() + " failed", t);
        }
    }
}
