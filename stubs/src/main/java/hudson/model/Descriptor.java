// Stand-in for the build server's core (written for this project): metadata about a describable class.
package hudson.model;

public abstract class Descriptor<T extends Describable<T>> {
    public final transient Class<? extends T> clazz;

    /** For a descriptor nested in the class it describes. */
    @SuppressWarnings("unchecked")
    protected Descriptor() {
        this.clazz = (Class<? extends T>) getClass().getEnclosingClass();
    }

    public String getId() {
        return clazz.getName();
    }

    public String getDisplayName() {
        return clazz.getSimpleName();
    }

    public static class FormException extends Exception {
    }
}
