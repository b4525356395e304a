// Stand-in for the build server's core (written for this project): closing it restores the previous user of the thread.
package hudson.security;

public final class ACLContext implements AutoCloseable {
    private final String previous;

    ACLContext(String previous) {
        this.previous = previous;
    }

    @Override
    public void close() {
        ACL.CURRENT.set(previous);
    }
}
