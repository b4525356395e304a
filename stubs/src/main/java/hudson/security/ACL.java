// Stand-in for the build server's core (written for this project): answers whether a user holds a permission; the current user is per thread.
package hudson.security;

import java.util.function.BiPredicate;

public abstract class ACL {
    public static final String SYSTEM_USERNAME = "SYSTEM";
    static final ThreadLocal<String> CURRENT = ThreadLocal.withInitial(() -> SYSTEM_USERNAME);

    public abstract boolean hasPermission(String user, Permission p);

    /** SYSTEM holds everything; otherwise p or any permission up its impliedBy chain. */
    public final boolean hasPermission(Permission p) {
        String user = currentUser();
        if (SYSTEM_USERNAME.equals(user)) return true;
        for (Permission q = p; q != null; q = q.impliedBy) {
            if (hasPermission(user, q)) return true;
        }
        return false;
    }

    public final void checkPermission(Permission p) {
        if (!hasPermission(p)) throw new AccessDeniedException3(currentUser(), p);
    }

    public static ACL lambda(BiPredicate<String, Permission> check) {
        return new ACL() {
            @Override
            public boolean hasPermission(String user, Permission p) {
                return check.test(user, p);
            }
        };
    }

    public static String currentUser() {
        return CURRENT.get();
    }

    /** Runs as the user until the returned context is closed. */
    public static ACLContext as(String user) {
        ACLContext c = new ACLContext(CURRENT.get());
        CURRENT.set(user);
        return c;
    }
}
