// Stand-in for the build server's core (written for this project): an item kept on disk under its parent.
package hudson.model;

import hudson.security.Permission;
import hudson.security.PermissionGroup;
import java.io.File;
import java.io.IOException;

public interface Item {
    PermissionGroup PERMISSIONS = new PermissionGroup(Item.class, null);
    Permission CREATE = new Permission(PERMISSIONS, "Create", null, Permission.WRITE);
    Permission DELETE = new Permission(PERMISSIONS, "Delete", null, Permission.WRITE);
    Permission READ = new Permission(PERMISSIONS, "Read", null, Permission.READ);

    String getName();

    File getRootDir();

    void save() throws IOException;

    void onLoad(ItemGroup<? extends Item> parent, String name) throws IOException;

    void onCreatedFromScratch();
}
