// Stand-in for the build server's core (written for this project): a permission; impliedBy names the one that grants it too.
package hudson.security;

import org.jvnet.localizer.Localizable;

public final class Permission {
    private static final PermissionGroup GROUP = new PermissionGroup(Permission.class, null);
    public static final Permission READ = new Permission(GROUP, "GenericRead", null, null);
    public static final Permission WRITE = new Permission(GROUP, "GenericWrite", null, null);
    public static final Permission CONFIGURE = new Permission(GROUP, "GenericConfigure", null, null);

    public final PermissionGroup group;
    public final String name;
    public final Permission impliedBy;

    public Permission(PermissionGroup group, String name, Localizable description, Permission impliedBy,
                      PermissionScope... scope) {
        this.group = group;
        this.name = name;
        this.impliedBy = impliedBy;
    }

    public String getId() {
        return group.owner.getName() + "." + name;
    }
}
