// Stand-in for the build server's core (written for this project): an object guarded by an ACL.
package hudson.security;

public interface AccessControlled {
    ACL getACL();

    default void checkPermission(Permission p) {
        getACL().checkPermission(p);
    }

    default boolean hasPermission(Permission p) {
        return getACL().hasPermission(p);
    }
}
