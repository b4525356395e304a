// Stand-in for the build server's core (written for this project): thrown when the current user lacks a permission.
package hudson.security;

public class AccessDeniedException3 extends RuntimeException {
    public final Permission permission;

    public AccessDeniedException3(String user, Permission permission) {
        super(user + " is missing the " + permission.getId() + " permission");
        this.permission = permission;
    }
}
