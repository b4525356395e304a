/*
 * Checks the per-item RBAC group containers for four owner types: connected master, shared cloud,
 * shared slave and shared configuration. It covers how the locator loads each container once from
 * the item's nectar-rbac.xml and then caches it, the parent chain, URLs, ACLs and item actions,
 * and what happens when an item is deleted. It also covers the read-only view pushed to connected
 * masters and creating a container from a form or a serialized copy. Every test gets a new host in
 * a temporary directory, with the global config installed by boot() and reset by stop(). owners()
 * and writeRbac() supply one item per type and a file for each.
 */
package com.cloudbees.opscenter.server.rbac.separatedgroupcontainers;

import static org.junit.jupiter.api.Assertions.*;

import com.cloudbees.opscenter.server.config.SharedConfiguration;
import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.model.SharedCloud;
import com.cloudbees.opscenter.server.model.SharedSlave;
import com.cloudbees.opscenter.server.rbac.ConnectedMasterRoleMatrixAuthorizationConfig;
import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.AbstractItem;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.AuthorizationStrategy;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import jenkins.model.Jenkins;
import jenkins.model.JenkinsLocationConfiguration;
import nectar.plugins.rbac.groups.*;
import nectar.plugins.rbac.roles.Roles;
import nectar.plugins.rbac.strategy.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.RequestImpl;
import org.kohsuke.stapler.Stapler;

public class RbacJobsTest {
    /**
     * Classes a master is built with. r6 shows that a master built without them gets no view. r9
     * shows that a master listing only RoleMatrixAuthorizationConfig gets groups whose member
     * types are null.
     */
    static final Class<?>[] RBAC = {RoleMatrixAuthorizationConfig.class, GroupMemberType.class};
    /**
     * Expected root URL with its trailing slash; r8 sets the URL without the slash and still gets
     * back paths built on this form.
     */
    static final String URL = "http://localhost:8080/oc/";

    /**
     * JUnit makes a new directory for each test, so files written by one test never reach another.
     */
    @TempDir
    File dir;
    Jenkins j;

    @BeforeEach
    void boot() {
        // A new host for each test, rooted in the temporary directory, so items and their
        // nectar-rbac.xml files start empty.
        j = new Jenkins(dir);
        // Global config the tests assert against: roles admin and reader, with reader filterable
        // and required for Item.READ. It holds group "root" with alice as USER holding reader, and
        // service account "robot"; r2, r8 and r9 compare against these values.
        RoleMatrixAuthorizationConfig c = new RoleMatrixAuthorizationConfig();
        c.setRoles(Set.of("admin", "reader"));
        c.setFilterableRoles(Set.of("reader"));
        c.setRolesByPermissionIdMap(Map.of(Item.READ.getId(), Set.of("reader")));
        c.setGroups(List.of(new Group("root", List.of("alice"), Map.of("alice", GroupMemberType.USER), Set.of("reader"))));
        c.setServiceAccounts(Set.of("robot"));
        // The config is held statically by the plugin, which is why stop() must replace it.
        RoleMatrixAuthorizationPlugin.setConfig(c);
    }

    @AfterEach
    void stop() {
        // Cleans up the host before the global config is reset.
        j.cleanUp();
        // An empty config, so groups and roles set here cannot leak into the next test.
        RoleMatrixAuthorizationPlugin.setConfig(new RoleMatrixAuthorizationConfig());
    }

    /** One item of each owner type, put in the host, with the container class that serves it. */
    Map<AbstractItem, Class<?>> owners() throws Exception {
        // Insertion order keeps the walk fixed: master "m", cloud "c", slave "s", configuration
        // "f".
        Map<AbstractItem, Class<?>> m = new LinkedHashMap<>();
        // Only the master is given an authorization strategy and the RBAC classes; the other
        // owners need no constructor arguments for RBAC.
        m.put(j.putItem(new ConnectedMaster(j, "m", new RoleMatrixAuthorizationStrategy(), RBAC)), ConnectedMasterProxyGroupContainer.class);
        m.put(j.putItem(new SharedCloud(j, "c")), SharedCloudProxyGroupContainer.class);
        m.put(j.putItem(new SharedSlave(j, "s")), SharedSlaveProxyGroupContainer.class);
        m.put(j.putItem(new SharedConfiguration(j, "f")), SharedConfigurationProxyGroupContainer.class);
        return m;
    }

    /** nectar-rbac.xml in the form the containers read: one group "g-(item name)" holding alice. */
    static void writeRbac(AbstractItem item, Class<?> type) throws Exception {
        String t = "nectar.plugins.rbac.groups.GroupMemberType";
        // The root element is the container's class name and the group is "g-" plus the item name,
        // so for the cloud "c" the file holds group "g-c" with alice as reader, and reader as a
        // role filter. Each call overwrites the file.
        Files.writeString(new File(item.getRootDir(), "nectar-rbac.xml").toPath(), "<" + type.getName() + "><groups>"
                + "<nectar.plugins.rbac.groups.Group><name>g-" + item.getName() + "</name><members><string>alice</string></members>"
                + "<memberTypes><entry><string>alice</string><" + t + ">USER</" + t + "></entry></memberTypes>"
                + "<roles><string>reader</string></roles></nectar.plugins.rbac.groups.Group></groups>"
                + "<roleFilters><string>reader</string></roleFilters></" + type.getName() + ">");
    }

    /**
     * Keeps order, so tests compare group names as an ordered list.
     */
    static List<String> names(List<Group> groups) {
        return groups.stream().map(Group::getName).collect(Collectors.toList());
    }

    @Test
    void r1_locatorLoadsEachOwnerOnceFromItsFile() throws Exception {
        // For each owner, the file is written before the first locate, because later locates
        // return the cached container and do not read the file again.
        for (Map.Entry<AbstractItem, Class<?>> e : owners().entrySet()) {
            writeRbac(e.getKey(), e.getValue());
            GroupContainer<?> c = GroupContainerLocator.locate(e.getKey());
            assertSame(e.getValue(), c.getClass());
            assertEquals(List.of("g-" + e.getKey().getName()), names(c.getGroups()));
            // Loaded groups are relinked to the container that read them.
            assertSame(c, c.getGroups().get(0).getParent());
            assertEquals(Set.of("reader"), c.getRoleFilters());
            // With the file gone, the same instance still comes back, which proves the container
            // was cached rather than reread.
            Files.delete(new File(e.getKey().getRootDir(), "nectar-rbac.xml").toPath());
            assertSame(c, GroupContainerLocator.locate(e.getKey()));
        }
        // A master with no file and a null strategy still gets a container, just with no groups.
        ConnectedMaster fresh = j.putItem(new ConnectedMaster(j, "fresh", null));
        assertEquals(List.of(), GroupContainerLocator.locate(fresh).getGroups());
        // An object that no locator serves yields null rather than an exception.
        assertNull(GroupContainerLocator.locate("not an owner"));
    }

    @Test
    void r1_readErrorIsLoggedUnderTheContainerAndTheContainerCached() throws Exception {
        // Captures records on the test's package logger, which is a parent of the container
        // classes' loggers because they share this package.
        List<LogRecord> logged = new ArrayList<>();
        Logger pkg = Logger.getLogger(RbacJobsTest.class.getPackageName());
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                logged.add(r);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        pkg.addHandler(h);
        // Keeps the expected SEVERE records off the console; the finally block restores both the
        // handler and this setting.
        pkg.setUseParentHandlers(false);
        try {
            for (Map.Entry<AbstractItem, Class<?>> e : owners().entrySet()) {
                File f = new File(e.getKey().getRootDir(), "nectar-rbac.xml");
                // Malformed XML makes the container's read fail.
                Files.writeString(f.toPath(), "<broken");
                GroupContainer<?> c = GroupContainerLocator.locate(e.getKey());
                // A failed read leaves an empty container instead of throwing.
                assertEquals(List.of(), c.getGroups());
                // Only the newest record is checked. It must be SEVERE, logged under the container
                // class name, and end with a space and the item name.
                LogRecord r = logged.remove(logged.size() - 1);
                assertEquals(Level.SEVERE, r.getLevel());
                assertEquals(e.getValue().getName(), r.getLoggerName());
                assertTrue(r.getMessage().endsWith(" " + e.getKey().getName()));
                // A valid file written after the failure is not picked up: the broken read is
                // cached like any other.
                writeRbac(e.getKey(), e.getValue());
                assertSame(c, GroupContainerLocator.locate(e.getKey()));
                assertEquals(List.of(), c.getGroups());
            }
        } finally {
            pkg.removeHandler(h);
            pkg.setUseParentHandlers(true);
        }
    }

    /**
     * Minimal item group used as a parent other than the host, carrying an optional container. It
     * lists no items and finds none by name, so items built under it are never registered.
     */
    public static class Folder implements ItemGroup<Item> {
        final GroupContainer<?> container;
        final File root;

        Folder(File root, GroupContainer<?> container) {
            this.root = root;
            this.container = container;
        }

        public String getFullName() {
            return "folder";
        }

        public String getDisplayName() {
            return "folder";
        }

        public String getUrl() {
            return "job/folder/";
        }

        public String getUrlChildPrefix() {
            return "job";
        }

        /**
         * Gives each child a directory under the folder's root, so items built here have a root
         * dir without being added to the host.
         */
        public File getRootDirFor(Item child) {
            return new File(root, child.getName());
        }

        public Collection<Item> getItems() {
            return List.of();
        }

        public Item getItem(String name) {
            return null;
        }
    }

    /**
     * Registered as an extension so locate() can resolve a Folder. It returns the folder's own
     * container, which is null when the folder has none, and null for anything that is not a
     * Folder.
     */
    @Extension
    public static class FolderLocator extends GroupContainerLocator<GroupContainer> {
        protected boolean isLocatable(Class<?> clazz) {
            return Folder.class.isAssignableFrom(clazz);
        }

        public GroupContainer get(Object owner) {
            return owner instanceof Folder ? ((Folder) owner).container : null;
        }
    }

    @Test
    void r2_parentIsTheFoldersContainerElseTheRoot() throws Exception {
        // The host's container is the root every other container falls back to.
        GroupContainer<?> root = GroupContainerLocator.locate(j);
        for (AbstractItem item : owners().keySet()) {
            GroupContainer<?> parent = GroupContainerLocator.locate(item).getParent();
            // Items put directly in the host get the root container as parent, which holds the
            // global group "root".
            assertSame(root, parent);
            assertEquals(List.of("root"), names(parent.getGroups()));
        }
        // a folder with a container is the parent; one without falls back to the root
        for (GroupContainer<?> c : Arrays.asList(new SharedCloudProxyGroupContainer<>(new ArrayList<>()), null)) {
            Folder folder = new Folder(new File(dir, "folder"), c);
            // These items are built with the folder as parent but never put in the host.
            for (AbstractItem item : List.of(new ConnectedMaster(folder, "m", null), new SharedCloud(folder, "c"),
                    new SharedSlave(folder, "s"), new SharedConfiguration(folder, "f"))) {
                // With a container, the folder's container is the parent; with null the locator
                // gives nothing and the parent falls back to the root.
                assertSame(c == null ? root : c, GroupContainerLocator.locate(item).getParent());
            }
        }
    }

    @Test
    void r3_urlAclConfigFileAndTarget() throws Exception {
        // With the RBAC strategy on the host, hasPermission below is decided by groups and roles.
        j.setAuthorizationStrategy(new RoleMatrixAuthorizationStrategy());
        for (AbstractItem item : owners().keySet()) {
            GroupContainer<?> c = GroupContainerLocator.locate(item);
            // For master "m" this is "job/m/groups/".
            assertEquals("job/" + item.getName() + "/groups/", c.getUrl());
            assertEquals(new File(item.getRootDir(), "nectar-rbac.xml"),
                    ((StandardProxyGroupContainer<?, ?>) c).getConfigFile().getFile());
            assertSame(item, c.getContainerTarget());
            assertNotNull(c.getTarget());
            // No file is written in this test, so alice's read comes from the root group through
            // the parent; bob belongs to no group and is refused.
            try (ACLContext ignored = ACL.as("alice")) {
                assertTrue(c.hasPermission(Item.READ));
            }
            try (ACLContext ignored = ACL.as("bob")) {
                assertFalse(c.hasPermission(Item.READ));
            }
        }
    }

    @Test
    void r4_itemActionsComeFromTheFactory() throws Exception {
        for (AbstractItem item : owners().keySet()) {
            // The group action is the same instance on every call and wraps the located container.
            GroupContainerAction<?> a = item.getAction(GroupContainerAction.class);
            assertSame(a, item.getAction(GroupContainerAction.class));
            assertSame(GroupContainerLocator.locate(item), a.getContainer());
            Roles roles = item.getAction(Roles.class);
            assertSame(item, roles.getOwner());
            // The Roles action is built anew on each call, owned by the item.
            assertNotSame(roles, item.getAction(Roles.class));
            // The two actions above are all an item has.
            assertEquals(2, item.getAllActions().size());
        }
    }

    @Test
    void r5_deletingAnItemDropsItsContainer() throws Exception {
        for (Map.Entry<AbstractItem, Class<?>> e : owners().entrySet()) {
            writeRbac(e.getKey(), e.getValue());
            GroupContainer<?> c = GroupContainerLocator.locate(e.getKey());
            // Deleting removes the item from the host and drops its cached container together with
            // its directory.
            e.getKey().delete();
            assertNull(j.getItem(e.getKey().getName()));
            // Locating the deleted item builds a new container, and with the file gone it has no
            // groups.
            GroupContainer<?> after = GroupContainerLocator.locate(e.getKey());
            assertNotSame(c, after);
            assertEquals(List.of(), after.getGroups());
        }
    }

    /**
     * The config the master's remote context currently holds: null once a view is cleared, an
     * immutable snapshot once one is sent.
     */
    static RoleMatrixAuthorizationConfig view(ConnectedMaster m) {
        return m.getRemoteContext().getInstance(RoleMatrixAuthorizationConfig.class);
    }

    @Test
    void r6_contributorSetsOrClearsTheViewOnConnect() throws Exception {
        // The host must use RBAC for any view to be sent.
        j.setAuthorizationStrategy(new RoleMatrixAuthorizationStrategy());
        ConnectedMaster rbac = j.putItem(new ConnectedMaster(j, "rbac", new RoleMatrixAuthorizationStrategy(), RBAC));
        ConnectedMaster incapable = j.putItem(new ConnectedMaster(j, "incapable", new RoleMatrixAuthorizationStrategy()));
        // "other" knows the RBAC classes but runs unsecured itself, so it must get no view.
        ConnectedMaster other = j.putItem(new ConnectedMaster(j, "other", AuthorizationStrategy.UNSECURED, RBAC));
        for (ConnectedMaster m : List.of(rbac, incapable, other)) {
            // Each master is first seeded with a mutable config, so a null afterwards proves the
            // connect cleared it.
            m.getRemoteContext().setInstance(RoleMatrixAuthorizationConfig.class, new RoleMatrixAuthorizationConfig());
            m.onConnected();
        }
        assertInstanceOf(ImmutableRoleMatrixAuthorizationConfig.class, view(rbac));
        assertNull(view(incapable));
        assertNull(view(other));
        // Turning RBAC off on the host makes the next connect clear the view it had sent.
        j.setAuthorizationStrategy(AuthorizationStrategy.UNSECURED);
        rbac.onConnected();
        assertNull(view(rbac));
    }

    @Test
    void r7_updaterPushesTheViewToEveryMasterOnceARootUrlIsSet() throws Exception {
        ConnectedMaster rbac = j.putItem(new ConnectedMaster(j, "rbac", new RoleMatrixAuthorizationStrategy(), RBAC));
        ConnectedMaster incapable = j.putItem(new ConnectedMaster(j, "incapable", new RoleMatrixAuthorizationStrategy()));
        // Connected before the host uses RBAC, so "rbac" starts with no view.
        rbac.onConnected();
        incapable.getRemoteContext().setInstance(RoleMatrixAuthorizationConfig.class, new RoleMatrixAuthorizationConfig());
        j.setAuthorizationStrategy(new RoleMatrixAuthorizationStrategy());
        ConnectedMasterProxyGroupContainer.NodeContextRBACUpdater updater =
                ExtensionList.lookupSingleton(ConnectedMasterProxyGroupContainer.NodeContextRBACUpdater.class);
        // The updater runs every 15000 ms.
        assertEquals(15000, updater.getRecurrencePeriod());
        // With no root URL set, a run changes nothing: "rbac" stays without a view and "incapable"
        // keeps its seeded config.
        updater.run();
        assertNull(view(rbac));
        assertNotNull(view(incapable));
        JenkinsLocationConfiguration.get().setUrl(URL);
        // Once the URL is set, a run sends the snapshot to the capable master and clears the one
        // that cannot read it.
        updater.run();
        assertInstanceOf(ImmutableRoleMatrixAuthorizationConfig.class, view(rbac));
        assertNull(view(incapable));
        j.setAuthorizationStrategy(AuthorizationStrategy.UNSECURED);
        updater.run();
        assertNull(view(rbac));
    }

    @Test
    void r7_aGroupWithoutMembersOrRolesStopsNoMaster() throws Exception {
        ConnectedMaster a = j.putItem(new ConnectedMaster(j, "a", new RoleMatrixAuthorizationStrategy(), RBAC));
        ConnectedMaster b = j.putItem(new ConnectedMaster(j, "b", new RoleMatrixAuthorizationStrategy(), RBAC));
        String type = ConnectedMasterProxyGroupContainer.class.getName();
        // Master "a" gets a group named "bare" with no members and no roles.
        Files.writeString(new File(a.getRootDir(), "nectar-rbac.xml").toPath(), "<" + type + "><groups>"
                + "<nectar.plugins.rbac.groups.Group><name>bare</name></nectar.plugins.rbac.groups.Group></groups></" + type + ">");
        a.onConnected();
        b.onConnected();
        j.setAuthorizationStrategy(new RoleMatrixAuthorizationStrategy());
        JenkinsLocationConfiguration.get().setUrl(URL);
        // The updater still reaches both masters. The bare group arrives with an empty member
        // list, not a null one.
        ExtensionList.lookupSingleton(ConnectedMasterProxyGroupContainer.NodeContextRBACUpdater.class).run();
        assertEquals(List.of(), view(a).getGroups().get(0).getMembers());
        assertNotNull(view(b));
    }

    @Test
    void itemAclGrantsFromItsContainerThenParentsLessTheRoleFilters() throws Exception {
        j.setAuthorizationStrategy(new RoleMatrixAuthorizationStrategy());
        // The root group now gives reader to bob, with null member types.
        RoleMatrixAuthorizationPlugin.getConfig().setGroups(List.of(new Group("root", List.of("bob"), null, Set.of("reader"))));
        SharedCloud filtered = j.putItem(new SharedCloud(j, "filtered"));
        SharedCloud other = j.putItem(new SharedCloud(j, "other"));
        // The file gives alice reader on "filtered" and lists reader as a role filter, which stops
        // reader granted by parents at this item.
        writeRbac(filtered, SharedCloudProxyGroupContainer.class); // alice as reader, reader filtered
        Map<String, List<Boolean>> readable = new TreeMap<>();
        for (String user : List.of("alice", "bob")) {
            try (ACLContext ignored = ACL.as(user)) {
                readable.put(user, List.of(filtered.hasPermission(Item.READ), other.hasPermission(Item.READ)));
            }
        }
        // Worked result: alice reads only "filtered" through her own group (true, false); bob
        // reads only "other", because the filter blocks his inherited reader on "filtered" (false,
        // true).
        assertEquals(Map.of("alice", List.of(true, false), "bob", List.of(false, true)), readable);
    }

    @Test
    void r8_readOnlyViewOfAMaster() throws Exception {
        ConnectedMaster m = j.putItem(new ConnectedMaster(j, "m", new RoleMatrixAuthorizationStrategy(), RBAC));
        writeRbac(m, ConnectedMasterProxyGroupContainer.class);
        ConnectedMasterRoleMatrixAuthorizationConfig v = new ConnectedMasterRoleMatrixAuthorizationConfig(m);
        RoleMatrixAuthorizationConfig global = RoleMatrixAuthorizationPlugin.getConfig();
        // Every setter on the view is ignored. The assertions after them still see the global
        // roles, permission map and filterable roles, plus the groups and filters from the
        // master's file.
        v.setRoles(Set.of());
        v.setGroups(List.of());
        v.setRoleFilters(Set.of());
        v.setRolesByPermissionIdMap(Map.of());
        v.setRolesByPermissionMap(Map.of());
        assertEquals(Set.of("admin", "reader"), v.getRoles());
        // The permission-id map is the global config's own instance, not a copy.
        assertSame(global.getRolesByPermissionIdMap(), v.getRolesByPermissionIdMap());
        assertEquals(Map.of(Item.READ, Set.of("reader")), v.getRolesByPermissionMap());
        assertEquals(Set.of("reader"), v.getFilterableRoles());
        assertEquals(List.of("g-m"), names(v.getGroups()));
        assertEquals(Set.of("reader"), v.getRoleFilters());
        // Role filters come back unmodifiable.
        assertThrows(UnsupportedOperationException.class, () -> v.getRoleFilters().add("admin"));
        assertFalse(v.isManageActionSupported());
        // Without a root URL, the service-accounts link is this placeholder text.
        assertEquals("you-must-set-the-OC-root-URL", v.getRootServiceAccountsUrl());
        // Set without the trailing slash; the result below still reads URL + "job/m/groups".
        JenkinsLocationConfiguration.get().setUrl("http://localhost:8080/oc");
        assertEquals(URL + "job/m/groups", v.getRootGroupsUrl());
        assertEquals(URL + "service-accounts", v.getRootServiceAccountsUrl());
        j.setAuthorizationStrategy(new RoleMatrixAuthorizationStrategy());
        try (ACLContext ignored = ACL.as("bob")) {
            // Once the host uses RBAC, bob gets no service-accounts link.
            assertNull(v.getRootServiceAccountsUrl());
        }
    }

    @Test
    void r9_sentViewIsAnImmutableSnapshotInTheFormTheMasterKnows() throws Exception {
        j.setAuthorizationStrategy(new RoleMatrixAuthorizationStrategy());
        JenkinsLocationConfiguration.get().setUrl(URL);
        ConnectedMaster m = j.putItem(new ConnectedMaster(j, "m", new RoleMatrixAuthorizationStrategy(), RBAC));
        // "legacy" knows only the config class, not GroupMemberType.
        ConnectedMaster legacy = j.putItem(new ConnectedMaster(j, "legacy", new RoleMatrixAuthorizationStrategy(),
                RoleMatrixAuthorizationConfig.class));
        for (ConnectedMaster master : List.of(m, legacy)) {
            writeRbac(master, ConnectedMasterProxyGroupContainer.class);
            master.onConnected();
            ImmutableRoleMatrixAuthorizationConfig s = (ImmutableRoleMatrixAuthorizationConfig) view(master);
            Group g = s.getGroups().get(0);
            assertEquals(List.of("g-" + master.getName()), names(s.getGroups()));
            assertEquals(List.of("alice"), g.getMembers());
            // Member types are kept for "m" but come back null for "legacy", both in its own group
            // and in the root group of its parent.
            assertEquals(master == m ? Map.of("alice", GroupMemberType.USER) : null, g.getMemberTypes());
            assertEquals(master == m ? Map.of("alice", GroupMemberType.USER) : null,
                    s.getParent().getGroups().get(0).getMemberTypes());
            assertEquals(List.of("root"), names(s.getParent().getGroups()));
            // The snapshot is two levels deep: its parent holds the global "root" group, is that
            // group's parent, and has no parent of its own.
            assertSame(s.getParent(), s.getParent().getGroups().get(0).getParent());
            assertNull(s.getParent().getParent());
            assertEquals(Set.of("reader"), s.getRoleFilters());
            assertEquals(Set.of("admin", "reader"), s.getRoles());
            assertEquals(Map.of(Item.READ.getId(), Set.of("reader")), s.getRolesByPermissionIdMap());
            assertEquals(Set.of("reader"), s.getFilterableRoles());
            assertEquals(Set.of("robot"), s.getServiceAccounts());
            assertEquals(URL + "job/" + master.getName() + "/groups", s.getRootGroupsUrl());
            assertEquals(URL + "service-accounts", s.getRootServiceAccountsUrl());
            // The snapshot's group list cannot be changed.
            assertThrows(UnsupportedOperationException.class, () -> s.getGroups().clear());
        }
    }

    @Test
    void r10_dataBoundCreationAndReloadRelinkGroups() throws Exception {
        // Stapler's own request for a POST of the form, over one proxy that is servlet request, config and context
        String form = "{\"groups\":[{\"name\":\"g\",\"members\":[\"alice\"],\"roles\":[\"reader\"]}]}";
        // Calls with an argument are answered by their first argument, for example
        // getParameter("json") gives the form. Calls without one are answered by method name, for
        // example getMethod() gives "POST". Anything else gets null.
        Map<String, Object> answers = Map.of("getMethod", "POST", "getServletName", "s", "json", form,
                "getParameterMap", Map.of("json", form));
        Object servlet = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class, ServletConfig.class, ServletContext.class},
                (p, m, a) -> m.getName().equals("getServletContext") ? p : answers.get(a == null ? m.getName() : a[0]));
        Stapler stapler = new Stapler();
        stapler.init((ServletConfig) servlet);
        RequestImpl req = new RequestImpl(stapler, (HttpServletRequest) servlet, new ArrayList<>(), null);
        // Binds the container straight from the submitted JSON, without a locator or an owning
        // item.
        SharedSlaveProxyGroupContainer<?> c = req.bindJSON(SharedSlaveProxyGroupContainer.class, req.getSubmittedForm());
        Group g = c.getGroups().get(0);
        assertEquals(List.of("alice"), g.getMembers());
        assertEquals(Set.of("reader"), g.getRoles());
        // The form gives no member types, so they stay null.
        assertNull(g.getMemberTypes());
        // Binding links each group to its container, but the container has no owner, so it has no
        // parent, URL or config file.
        assertSame(c, g.getParent());
        assertNull(c.getParent());
        assertNull(c.getUrl());
        assertNull(c.getConfigFile());
        // A Java serialization round trip of the bound container.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(c);
        }
        SharedSlaveProxyGroupContainer<?> back;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            back = (SharedSlaveProxyGroupContainer<?>) in.readObject();
        }
        // Reading it back relinks the group to the new container and restores a target.
        assertSame(back, back.getGroups().get(0).getParent());
        assertNotNull(back.getTarget());
    }
}
