/*
 * Drives an update center through its configuration form, rename, description, descriptor helpers,
 * cron and permission checks. TestTrigger and FakeSource append to the static EVENTS list, which
 * each test clears before the steps whose order it asserts. rsp() mocks a response whose writer
 * fills the field out, so a test reads what the latest response printed. refused snapshots every
 * file under home plus the queue length before a denied call and compares the snapshot afterwards.
 */
package com.cloudbees.plugins.updatecenter;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static com.cloudbees.plugins.updatecenter.UpdateCenter.*;

import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.data.UpdatesEntry;
import com.cloudbees.jenkins.updates.versioning.VersionNumber;
import com.cloudbees.plugins.updatecenter.signature.*;
import com.cloudbees.plugins.updatecenter.sources.*;
import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.security.*;
import hudson.triggers.*;
import hudson.util.*;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.sf.json.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.kohsuke.stapler.*;

/** U11 configure, rename, description; U12 form helpers; U13 cron; U15 permissions. */
public class UpdateCenterConfigTest extends UpdateCenterTestBase {
    /**
     * Static so that the nested static TestTrigger and FakeSource classes can append to it; tests
     * clear it before each sequence they assert.
     */
    static final List<String> EVENTS = new ArrayList<>();
    /**
     * Replaced by each rsp() call, so it holds only the latest response's output.
     */
    StringWriter out;

    /** Logs what is done to it; "idle" is never due, "bad" fails; applies to centers not named "no*". */
    public static class TestTrigger extends UpdateCenterTrigger {
        final String name;

        TestTrigger(String name) {
            this.name = name;
        }

        @Override
        public void start(UpdateCenter project, boolean newInstance) {
            // Keeps the base Trigger's start handling before the event is logged.
            super.start(project, newInstance);
            EVENTS.add("start " + name);
        }

        @Override
        public void stop() {
            EVENTS.add("stop " + name);
        }

        @Override
        public boolean check(Calendar cal) {
            // Due in every minute except for the trigger named idle, which lets the cron test see
            // a skipped trigger.
            return !name.equals("idle");
        }

        @Override
        public void run() {
            EVENTS.add("run " + name);
            // The throw lets the cron test check that a failing trigger does not stop the ones
            // after it, since t3 still runs.
            if (name.equals("bad")) throw new IllegalStateException(name);
        }

        @Extension
        public static class DescriptorImpl extends TriggerDescriptor {
            @Override
            public boolean isApplicable(Item item) {
                // Refuses centers whose name starts with "no", such as nope in the descriptor
                // test.
                return !item.getName().startsWith("no");
            }
        }
    }

    /** A trigger for other items, never offered to a center. */
    public static class PlainTrigger extends Trigger<Item> {
        @Extension
        public static class DescriptorImpl extends TriggerDescriptor {
            @Override
            public boolean isApplicable(Item item) {
                // It claims every item, so its absence from a center's offer shows that
                // isApplicable alone does not decide the offer.
                return true;
            }
        }
    }

    /** Offers the core version that is its id, always stamped 5; fails its first {@code fails} fetches. */
    public static class FakeSource extends UpdateSource {
        final String id;
        /**
         * Counts down on each getUpdates call; while it is still positive, the call logs and then
         * throws.
         */
        int fails;

        FakeSource(String id, int fails) {
            this.id = id;
            this.fails = fails;
        }

        @Override
        public long getUpdatesLastModified() {
            return 5;
        }

        @Override
        public UpdatesEntry getUpdates() {
            EVENTS.add("reload " + id);
            // Post-decrement: with fails 1, the first call throws and the second returns; with
            // fails 0, no call throws.
            if (fails-- > 0) throw new IllegalStateException(id);
            // The id doubles as the core version, so FakeSource("2.0", 0) offers core 2.0 at
            // relative URL c.war with no checksums.
            return new UpdatesEntry(id, new CoreEntry(id, "c.war", null, null, null), List.of());
        }

        @Override
        public Collection<String> getToolInstallerNames() {
            return List.of();
        }

        @Override
        public String getId() {
            return id;
        }
    }

    static JSONObject form(String name) {
        // A configuration form holding only the name; tests add fields with element.
        return new JSONObject().element("name", name);
    }

    StaplerResponse rsp() throws IOException {
        // Each call starts a fresh buffer, so after a handler runs, out holds only that handler's
        // printed text.
        out = new StringWriter();
        StaplerResponse rsp = mock(StaplerResponse.class);
        when(rsp.getWriter()).thenReturn(new PrintWriter(out));
        return rsp;
    }

    /** Posts the form through Stapler's own request. */
    StaplerResponse submit(UpdateCenter uc, JSONObject form, String apply) throws Exception {
        // apply is passed on to post: null acts as Save and "true" as Apply, as the rename test
        // shows.
        StaplerResponse rsp = rsp();
        uc.doConfigSubmit(post(form, apply), rsp);
        return rsp;
    }

    @Test
    void configSubmitAppliesTheFormAndSavesIt() throws Exception {
        // Center up publishes plugin foo 1.0, which uc should see as an update once the form adds
        // a LocalUpdateSource for up.
        UpdateCenterMirrorTest.publish(center("up"), hpi("foo", "1.0"));
        UpdateCenter uc = center("uc");
        TestTrigger kept = new TestTrigger("kept"), dropped = new TestTrigger("dropped"), added = new TestTrigger("added");
        uc.setMaintenanceTriggers(List.of(kept, dropped));
        EVENTS.clear();
        // The id holds characters that are dropped (my id! is stored as myid), the timeout 90 is
        // read back as 60, and the unknown strategy falls back to NONE, as the checks after reload
        // show.
        JSONObject form = form("uc").element("description", "desc").element("id", "my id!")
                .element("downloadTimeout", 90).element("ignoreDownloadIntegrity", true)
                .element("newPluginVersionStrategy", "bogus")
                .element("sources", new JSONObject().element("stapler-class", LocalUpdateSource.class.getName())
                        .element("fullName", "up"))
                .element("certificationProvider", new JSONObject().element("$class", SelfCertificationProvider.class.getName()));
        verify(submit(uc, form, null)).sendRedirect(".");
        assertEquals(List.of("stop kept", "stop dropped"), EVENTS); // the form holds no trigger
        // After the submit, the local source's foo 1.0 is already listed among the plugin's
        // updates.
        assertTrue(uc.getPluginsData().get(0).getUpdates().containsKey(v("1.0")));
        // binding a trigger needs tiger-types 2 (Types.bind), which is not served: kept and added are set directly
        uc.setMaintenanceTriggers(List.of(kept, dropped));
        EVENTS.clear();
        // Going from kept and dropped to kept and added starts only the new trigger and stops only
        // the removed one; kept sees neither call, and the start is logged before the stop.
        uc.setMaintenanceTriggers(List.of(kept, added));
        assertEquals(List.of("start added", "stop dropped"), EVENTS);
        uc.save();

        // Reading the saved configuration back makes the checks below cover what was persisted,
        // not just the live object.
        UpdateCenter r = reload("uc");
        assertEquals("desc", r.getDescription());
        assertEquals("myid", r.getId());
        assertEquals(60, r.getDownloadTimeout());
        assertTrue(r.isIgnoreDownloadIntegrity());
        assertInstanceOf(SelfCertificationProvider.class, r.getCertificationProvider());
        assertEquals(NewPluginVersionStrategy.NONE, r.getNewPluginVersionStrategy());
        assertEquals(List.of("up"), r.getSources().stream().map(UpdateSource::getId).toList());
        assertEquals(List.of("kept", "added"), r.getMaintenanceTriggers().stream().map(t -> ((TestTrigger) t).name).toList());
        // Each pair is {submitted timeout, expected timeout}: 0 gives 15 and -5 gives 1.
        for (long[] c : new long[][] {{0, 15}, {-5, 1}}) {
            submit(r, form("uc").element("downloadTimeout", c[0]), null);
            assertEquals(c[1], r.getDownloadTimeout());
        }
    }

    @Test
    void newNameSendsSaveToRenameAndMakesApplyWarn() throws Exception {
        UpdateCenter uc = center("uc");
        // Save with a changed name redirects to the rename confirmation, with the name
        // form-encoded (the space becomes +).
        verify(submit(uc, form("new name"), null)).sendRedirect("rename?newName=new+name");
        // Apply does not redirect; it prints a warning bar instead.
        StaplerResponse apply = submit(uc, form("new name"), "true");
        verify(apply, never()).sendRedirect(anyString());
        assertTrue(out.toString().contains("notificationBar.WARNING"));
        // Neither submit renamed the item; it is still reachable under uc.
        assertSame(uc, jenkins.getItem("uc"));
    }

    @Test
    void malformedFormAnswers400WithAReport() throws Exception {
        UpdateCenter uc = center("uc");
        StaplerResponse rsp = rsp();
        uc.doConfigSubmit(post("null", null), rsp); // JSON null: json-lib refuses to read it
        verify(rsp, atLeastOnce()).setStatus(400);
        // The report also echoes the JSON text that was submitted.
        assertTrue(out.toString().contains("Failed to parse form data"));
        assertTrue(out.toString().contains("JSON=null"));
    }

    @Test
    void renameMovesTheCenterAndDescriptionIsSaved() throws Exception {
        UpdateCenter uc = center("uc");
        // One mock request serves both handlers: the description parameter for the first, and
        // newName plus the context path for the rename.
        StaplerRequest req = mock(StaplerRequest.class);
        when(req.getParameter("description")).thenReturn("hello");
        when(req.getParameter("newName")).thenReturn("renamed");
        when(req.getContextPath()).thenReturn("/jenkins");
        StaplerResponse rsp = rsp();
        uc.doSubmitDescription(req, rsp);
        verify(rsp).sendRedirect(".");
        uc.doDoRename(req, rsp);
        // The redirect joins the context path, job/ and the new name.
        verify(rsp).sendRedirect2("/jenkins/job/renamed/");
        assertNull(jenkins.getItem("uc"));
        assertSame(uc, jenkins.getItem("renamed"));
        // The old directory is gone, and loading under the new name shows the description was kept
        // in the moved files.
        assertFalse(new File(home, "jobs/uc").exists());
        UpdateCenter r = reload("renamed");
        assertEquals("hello", r.getDescription());
    }

    @Test
    void descriptorHelpers() {
        UpdateCenter.DescriptorImpl d = ExtensionList.lookupSingleton(UpdateCenter.DescriptorImpl.class);
        // Null or blank ids pass, as do letters, digits, hyphen and underscore; a space, dot,
        // non-ASCII letter or slash gives an error.
        for (String ok : new String[] {null, "", "  ", "a-Z_09"}) {
            assertEquals(FormValidation.Kind.OK, d.doCheckId(ok).kind, ok);
        }
        for (String bad : new String[] {"a b", "a.b", "é", "a/b"}) {
            assertEquals(FormValidation.Kind.ERROR, d.doCheckId(bad).kind, bad);
        }
        // There is one option per strategy, each showing the lower-case constant name and carrying
        // the constant name as its value.
        ListBoxModel items = d.doFillNewPluginVersionStrategyItems();
        assertEquals(NewPluginVersionStrategy.values().length, items.size());
        for (ListBoxModel.Option o : items) {
            assertEquals(o.name, NewPluginVersionStrategy.valueOf(o.value).name().toLowerCase());
        }
        assertTrue(classes(d.getSourceDescriptors()).contains(LocalUpdateSource.class));
        assertTrue(classes(d.getCertificationProviderDescriptors())
                .containsAll(List.of(NoCertificationProvider.class, SelfCertificationProvider.class)));
        // Every offered property descriptor describes an UpdateCenterProperty subclass.
        assertTrue(classes(d.getPropertyDescriptors()).stream().allMatch(UpdateCenterProperty.class::isAssignableFrom));
        assertFalse(d.getDisplayName().isBlank());
        assertFalse(d.getDescription().isBlank());
        assertEquals("standalone-projects", d.getCategoryId());
        assertTrue(d.getIconFilePathPattern().contains(":size"));
        assertFalse(d.getIconClassName().isBlank());
    }

    static List<Class<?>> classes(Collection<? extends Descriptor<?>> descriptors) {
        // clazz is the described class, so lists of descriptors are compared by the classes they
        // describe.
        return descriptors.stream().<Class<?>>map(x -> x.clazz).toList();
    }

    @Test
    @SuppressWarnings("unchecked")
    void maintenanceTriggerDescriptorsFollowTheNearestCenter() throws Exception {
        // The name nope makes TestTrigger's descriptor refuse that center.
        UpdateCenter a = center("a"), no = center("nope");
        // Stapler's current request is a package-private thread-local: set it for this thread only.
        Field f = Stapler.class.getDeclaredField("CURRENT_REQUEST");
        // setAccessible reaches the non-public field; the finally block removes the request so
        // that it does not stay set on this thread for later tests.
        f.setAccessible(true);
        ThreadLocal<Object> current = (ThreadLocal<Object>) f.get(null);
        try {
            // Each path runs from the root down to the page, and the nearest center decides: a
            // then nope offers no TestTrigger, nope then a offers it, and with no center nothing
            // is offered.
            List<Class<?>> offered = triggersUnder(current, jenkins, a);
            assertTrue(offered.contains(TestTrigger.class));
            assertFalse(offered.contains(PlainTrigger.class));
            assertFalse(triggersUnder(current, a, no).contains(TestTrigger.class));
            assertTrue(triggersUnder(current, no, a).contains(TestTrigger.class));
            assertEquals(List.of(), triggersUnder(current, jenkins));
        } finally {
            current.remove();
        }
    }

    List<Class<?>> triggersUnder(ThreadLocal<Object> current, Object... path) {
        List<Ancestor> ancestors = new ArrayList<>();
        for (Object o : path) {
            // Each ancestor mock answers getObject with one path element, kept in the given order.
            Ancestor anc = mock(Ancestor.class);
            when(anc.getObject()).thenReturn(o);
            ancestors.add(anc);
        }
        StaplerRequest req = mock(StaplerRequest.class);
        when(req.getAncestors()).thenReturn(ancestors);
        // Installs the mocked request as Stapler's current request for this thread before the
        // descriptor list is asked for.
        current.set(req);
        return classes(ExtensionList.lookupSingleton(UpdateCenter.DescriptorImpl.class).getMaintenanceTriggersDescriptors());
    }

    @Test
    void cronRunsThePendingReloadOnceThenTheDueTriggers() throws Exception {
        UpdateCenter uc = center("uc");
        // The source fails its first fetch, so the first cron run leaves the center with no core
        // updates.
        uc.setSources(List.of(new FakeSource("2.0", 1)));
        uc.setMaintenanceTriggers(List.of(new TestTrigger("t1"), new TestTrigger("idle"),
                new TestTrigger("bad"), new TestTrigger("t3")));
        EVENTS.clear();
        Thread.sleep(1100); // the cron checks each minute since it was made, once it is 1 s past
        // One cron run performs the pending reload, then runs the due triggers in order: idle is
        // skipped, and the failure of bad does not stop t3.
        ExtensionList.lookupSingleton(UpdateCenter.Cron.class).run();
        List<String> all = List.of("reload 2.0", "run t1", "run bad", "run t3");
        assertEquals(all, EVENTS);
        assertTrue(uc.getCoreUpdates().isEmpty());
        EVENTS.clear();
        checkTriggers(new GregorianCalendar()); // the failed reload was kept
        assertEquals(all, EVENTS);
        // The retried reload succeeds, so core 2.0 is now offered.
        assertTrue(uc.getCoreUpdates().containsKey(new VersionNumber("2.0")));
        EVENTS.clear();
        // With no reload pending, a later check runs only the due triggers.
        checkTriggers(new GregorianCalendar());
        assertEquals(all.subList(1, 4), EVENTS);
    }

    @Test
    void writeImpliesUploadAndPromoteWhichImpliesStore() throws Exception {
        UpdateCenter uc = center("uc");
        try (ACLContext c = ACL.as("bob")) {
            // WRITE alone grants UPLOAD, PROMOTE and STORE, but not CONFIGURE.
            allow(p -> p == Permission.WRITE);
            assertTrue(uc.hasPermission(UPLOAD) && uc.hasPermission(PROMOTE) && uc.hasPermission(STORE));
            assertFalse(uc.hasPermission(CONFIGURE));
            // PROMOTE alone implies STORE but not UPLOAD, so the implications run one way only.
            allow(p -> p == PROMOTE);
            assertTrue(uc.hasPermission(STORE));
            assertFalse(uc.hasPermission(UPLOAD));
        }
    }

    @Test
    void eachHandlerRefusesAUserWithoutItsPermission() throws Exception {
        UpdateCenter uc = center("uc");
        // Fixtures for the handlers: a stored plugin p 1.0, a stored core 1.0, and a core update
        // 2.0 offered by a FakeSource.
        var plugin = uc.uploadPlugin(in(hpi("p", "1.0")));
        assertNotNull(uc.uploadCore(in(war("1.0"))));
        uc.setSources(List.of(new FakeSource("2.0", 0)));
        uc.reloadSources();
        var update = uc.getCoreUpdates().get(new VersionNumber("2.0"));
        StaplerRequest req = mock(StaplerRequest.class);
        when(req.getSubmittedForm()).thenReturn(form("x").element("description", "x"));
        // Every parameter reads 1.0, so handlers that take a version aim at the stored versions.
        when(req.getParameter(anyString())).thenReturn("1.0");
        StaplerResponse rsp = rsp();
        refused(CONFIGURE, () -> uc.doDoReload(req));
        refused(CONFIGURE, () -> uc.doConfigSubmit(req, rsp));
        refused(CONFIGURE, () -> uc.doSubmitDescription(req, rsp));
        refused(UPLOAD, () -> uc.doUploadPlugin(req));
        refused(UPLOAD, () -> uc.doUploadCore(req));
        refused(UPLOAD, () -> uc.doDeleteCore(req, "1.0"));
        refused(UPLOAD, () -> uc.getPlugin("p").doDelete(req, "1.0"));
        refused(PROMOTE, () -> uc.doPromoteCore(req));
        refused(PROMOTE, () -> uc.getPlugin("p").doPromote(req));
        refused(STORE, () -> uc.doDoDownloadAllUpdates(req));
        refused(STORE, () -> uc.doDoDownloadEverything(req));
        refused(STORE, () -> uc.doDownloadCore(req));
        refused(STORE, () -> uc.downloadCore(update));
        refused(STORE, () -> uc.downloadPlugin(plugin));
        // Renaming needs both CREATE and DELETE; each one is checked by denying it alone.
        refused(CREATE, () -> uc.doDoRename(req, rsp));
        refused(DELETE, () -> uc.doDoRename(req, rsp));
    }

    /** Denies p and all that implies it: the call must fail on p and change nothing. */
    void refused(Permission p, Executable call) throws IOException {
        Set<Permission> denied = new HashSet<>();
        // Walks impliedBy upward, so that no broader grant that implies p, such as WRITE over
        // PROMOTE, lets the call through.
        for (Permission q = p; q != null; q = q.impliedBy) denied.add(q);
        allow(q -> !denied.contains(q));
        Map<String, Object> before = state();
        try (ACLContext c = ACL.as("bob")) {
            // The denial must name p itself, not some other permission checked first.
            assertSame(p, assertThrows(AccessDeniedException3.class, call).permission, p.getId());
        }
        // Unchanged files and an unchanged queue length show that the handler checked the
        // permission before acting.
        assertEquals(before, state(), p.getId());
    }

    Map<String, Object> state() throws IOException {
        Map<String, Object> m = new TreeMap<>();
        try (Stream<Path> files = Files.walk(home.toPath())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Directories map to 0 and files to a hash of their bytes, so a new or rewritten
                // file changes the map.
                m.put(f.toString(), Files.isRegularFile(f) ? Arrays.hashCode(Files.readAllBytes(f)) : 0);
            }
        }
        // The queue length is added so that a scheduled transfer also counts as a change.
        m.put("queue", jenkins.getQueue().getItems().length);
        return m;
    }
}
