/*
 * Exercises mirroring between update centers. Each test creates centers through the shared base
 * class and fills one with the publish helper. It then points another center at it with local:
 * sources or a FixedSource and checks what the mirror offers, downloads and stores. Downloads
 * either run at once through the underscore methods or go through the Jenkins queue, which the
 * tests drain with maintain(). Local URLs take the form local:<center>:/<path inside that center's
 * folder>, and the HTTP test serves the files from a MockWebServer.
 */
package com.cloudbees.plugins.updatecenter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.data.PluginEntry;
import com.cloudbees.jenkins.updates.data.UpdatesEntry;
import com.cloudbees.plugins.updatecenter.sources.LocalUpdateSource;
import com.cloudbees.plugins.updatecenter.sources.UpdateSource;
import hudson.tools.JDKInstaller;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.servlet.ServletException;
import net.sf.json.JSONObject;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.HttpRedirect;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

/** U6 sources and the upstream graph, U7 queued downloads, U8 running a download (HTTP or local:). */
class UpdateCenterMirrorTest extends UpdateCenterTestBase {

    /** Offers a fixed entry, or fails when it has none. */
    static class FixedSource extends UpdateSource {
        /**
         * Returned by getUpdates. When it is null, every getUpdates call throws an IOException,
         * which lets a test model a source that cannot be reached.
         */
        final UpdatesEntry entry;
        /**
         * Counts invalidateCaches calls, so a test can check that doDoReload asked this source to
         * drop its caches.
         */
        int invalidated;

        FixedSource(UpdatesEntry entry) {
            this.entry = entry;
        }

        @Override
        public void invalidateCaches() {
            invalidated++;
        }

        @Override
        public long getUpdatesLastModified() {
            // Fixed at 1, so this source's timestamp is the same on every call.
            return 1;
        }

        @Override
        public UpdatesEntry getUpdates() throws IOException {
            if (entry == null) {
                throw new IOException("unreachable source");
            }
            return entry;
        }

        @Override
        public Collection<String> getToolInstallerNames() {
            return List.of();
        }

        @Override
        public String getId() {
            return "fixed";
        }
    }

    /**
     * Refers to another center by the full name that local: URLs carry.
     */
    static LocalUpdateSource local(String fullName) {
        return new LocalUpdateSource(fullName);
    }

    /** Uploads each archive and promotes it, so that the center publishes it. */
    static void publish(UpdateCenter uc, byte[]... files) throws Exception {
        for (byte[] f : files) {
            // uploadPlugin returns null for an archive it does not take as a plugin, such as a
            // war; that archive then goes to uploadCore, and its core version is promoted instead.
            PluginEntry p = uc.uploadPlugin(in(f));
            if (p != null) {
                uc.getPlugin(p.getName()).doPromote(version(p.getVersion()));
            } else {
                uc.getCoreData().doPromote(version(uc.uploadCore(in(f)).getVersion()));
            }
        }
    }

    /**
     * Builds an HTTP answer with the given status and the raw bytes as its body.
     */
    static MockResponse file(int code, byte[] body) {
        return new MockResponse().setResponseCode(code).setBody(new Buffer().write(body));
    }

    @Test
    void reloadKeepsTheFirstSourceOfferingAVersionAndLeavesOutStoredOnes() throws Exception {
        UpdateCenter a = center("a");
        UpdateCenter b = center("b");
        UpdateCenter c = center("c");
        // Center a offers foo 2.0 and core 2.0. Center b offers different archives under the same
        // versions, marked X=b, plus bar 1.0, which c already stores.
        publish(a, hpi("foo", "2.0"), war("2.0"));
        publish(b, archive("Short-Name", "foo", "Plugin-Version", "2.0", "X", "b"), hpi("bar", "1.0"),
                archive("Implementation-Version", "2.0", "X", "b"));
        c.uploadPlugin(in(hpi("bar", "1.0")));
        // The first source throws and is passed over. Center a comes before b, so a's copy wins
        // for each version both offer.
        c.setSources(List.of(new FixedSource(null), local("a"), local("b")));
        c.reloadSources();

        PluginEntry foo = c.getPlugin("foo").getUpdates().get(v("2.0"));
        // The offered URL points into a's layout, and the digests match a's stored files, not b's.
        assertEquals("local:a:/plugins/foo/2.0/foo.hpi", foo.getUrl());
        assertEquals(a.getPlugin("foo").getVersions().get(v("2.0")).getSha512(), foo.getSha512());
        assertEquals(Set.of(v("2.0")), c.getCoreUpdates().keySet());
        assertEquals("local:a:/core/2.0/jenkins.war", c.getCoreUpdates().get(v("2.0")).getUrl());
        assertEquals(a.getCoreVersions().get(v("2.0")).getSha256(), c.getCoreUpdates().get(v("2.0")).getSha256());
        // Center c stores bar 1.0 itself, so b's bar 1.0 is not offered as an update.
        assertEquals(Set.of(), c.getPlugin("bar").getUpdates().keySet());
    }

    @Test
    void gettersReloadWhenASourceIsNewerAndDoReloadInvalidatesAndRescans() throws Exception {
        UpdateCenter a = center("a");
        UpdateCenter c = center("c");
        FixedSource fixed = new FixedSource(new UpdatesEntry("x", null, List.of()));
        c.setSources(List.of(local("a"), fixed));
        publish(a, hpi("foo", "1.0"));
        // Publishing into a happened after setSources, and getPluginsData still sees foo 1.0
        // without an explicit reloadSources call.
        assertTrue(c.getPluginsData().stream().anyMatch(p -> "foo".equals(p.getName())
                && p.getUpdates().containsKey(v("1.0"))));

        Thread.sleep(5); // the next change must carry a later timestamp than the last reload
        publish(a, war("3.0"));
        // The getter picks up the new core version on its own because a's change carries a later
        // timestamp.
        assertEquals(Set.of(v("3.0")), c.getCoreData().getUpdates().keySet());

        // A file written straight into c's folder appears only after doDoReload, which rescans the
        // disk and also invalidates each source.
        File hpi = new File(c.getPluginsDir(), "baz/1.0/baz.hpi");
        hpi.getParentFile().mkdirs();
        Files.write(hpi.toPath(), hpi("baz", "1.0"));
        assertInstanceOf(HttpRedirect.class, c.doDoReload(mock(StaplerRequest.class)));
        assertEquals(1, fixed.invalidated);
        assertTrue(c.getPlugins().get("baz").containsKey(v("1.0")));
    }

    @Test
    void updatesEntryIsBuiltWhileSourcesReload() throws Exception {
        UpdateCenter c = center("c");
        List<PluginEntry> offered = new ArrayList<>();
        // Five hundred offered plugins make each reload long enough for reads to overlap it.
        for (int i = 0; i < 500; i++) {
            offered.add(new PluginEntry("p" + i, "1.0", "http://localhost/p.hpi", null, null, null));
        }
        c.setSources(List.of(new FixedSource(new UpdatesEntry("x", null, offered))));
        c.reloadSources();
        Thread t = new Thread(() -> {
            for (int i = 0; i < 50; i++) {
                c.reloadSources();
            }
        });
        t.start();
        try {
            // Nothing is compared here: the test passes if getUpdatesEntry never throws while the
            // other thread keeps reloading.
            while (t.isAlive()) {
                c.getUpdatesEntry();
            }
        } finally {
            // Joins in finally, so the reloading thread ends before the test does, even when a
            // read throws.
            t.join();
        }
    }

    @Test
    void localDownloadsStoreTheFileAndDeletedVersionsAreOfferedAgain() throws Exception {
        UpdateCenter a = center("a");
        UpdateCenter c = center("c");
        publish(a, hpi("foo", "1.0"), war("1.0"));
        c.setSources(List.of(local("a")));
        c.reloadSources();
        PluginEntry p = c.getPlugin("foo").getUpdates().get(v("1.0"));
        CoreEntry k = c.getCoreUpdates().get(v("1.0"));
        // The underscore methods download at once and check the given digests, without going
        // through the queue.
        c._downloadPlugin(p.getUrl(), p.getSha1(), p.getSha256(), p.getSha512());
        c._downloadCore(k.getUrl(), k.getSha1(), k.getSha256(), k.getSha512());

        File hpi = new File(c.getPluginsDir(), "foo/1.0/foo.hpi");
        assertArrayEquals(Files.readAllBytes(new File(a.getPluginsDir(), "foo/1.0/foo.hpi").toPath()),
                Files.readAllBytes(hpi.toPath()));
        // Each digest from the offered entry is written beside the downloaded file.
        assertEquals(p.getSha1(), read(new File(hpi + ".sha1")));
        assertEquals(p.getSha256(), read(new File(hpi + ".sha256")));
        assertEquals(p.getSha512(), read(new File(hpi + ".sha512")));
        assertEquals(k.getSha512(), read(new File(c.getCoreDir(), "1.0/jenkins.war.sha512")));
        assertTrue(c.getPlugins().get("foo").containsKey(v("1.0")));
        assertTrue(c.getCoreVersions().containsKey(v("1.0")));
        // A stored version is no longer offered as an update, and a further reload does not bring
        // it back.
        assertTrue(c.getCoreUpdates().isEmpty());
        assertTrue(c.getPlugin("foo").getUpdates().isEmpty());
        c.reloadSources();
        assertTrue(c.getCoreUpdates().isEmpty());
        assertTrue(c.getPlugin("foo").getUpdates().isEmpty());

        // Deleting the local copies makes a's versions offered again.
        assertTrue(c.deletePlugin("foo", "1.0"));
        assertTrue(c.deleteCore("1.0"));
        assertEquals(Set.of(v("1.0")), c.getPlugin("foo").getUpdates().keySet());
        assertEquals(Set.of(v("1.0")), c.getCoreUpdates().keySet());
    }

    @Test
    void upstreamFollowsLocalSources() throws Exception {
        UpdateCenter a = center("a");
        UpdateCenter b = center("b");
        UpdateCenter c = center("c");
        b.setSources(List.of(local("a")));
        // An unknown center name and a non-local source add nothing to the upstream set.
        c.setSources(List.of(local("b"), local("nope"), new FixedSource(null)));
        assertEquals(Set.of(b), c.getUpstream());
        // getAllUpstream also follows b's own source to a, while getTransitiveUpstream keeps only
        // the centers reached through another one.
        assertEquals(Set.of(a, b), c.getAllUpstream());
        assertEquals(Set.of(a), c.getTransitiveUpstream());
        // Closing the cycle back to c puts c into its own closure, and the computation still ends.
        a.setSources(List.of(local("c")));
        assertEquals(Set.of(a, b, c), c.getAllUpstream());
    }

    @Test
    void downloadsAreQueuedOnceAndRunIntoTheirCenter() throws Exception {
        UpdateCenter a = center("a");
        UpdateCenter c = center("c");
        publish(a, hpi("foo", "1.0"), war("1.0"));
        c.setSources(List.of(local("a")));
        c.reloadSources();
        PluginEntry p = c.getPlugin("foo").getUpdates().get(v("1.0"));
        CoreEntry k = c.getCoreUpdates().get(v("1.0"));
        // Queuing the same plugin twice, and the later calls with the same URL and version, do not
        // add separate items.
        c.downloadPlugin(p);
        c.downloadPlugin(p);
        assertInstanceOf(HttpRedirect.class, c.doDownloadCore(version("1.0")));
        c.downloadCore(k);
        // A core version not offered by any source gets no redirect.
        assertFalse(c.doDownloadCore(version("9.9")) instanceof HttpRedirect);
        c.downloadCore(new CoreEntry("0", "local:a:/core/0/jenkins.war", null, null, null));
        c.downloadCore("local:a:/core/0/jenkins.war", "0", null);
        c.downloadPlugin(p.getUrl(), "foo", "1.0", p.getSha1());
        c.downloadPlugin(p.getUrl(), "foo", "1.0", p.getSha1());
        c.downloadCore(k.getUrl(), "1.0", k.getSha1());
        jenkins.getQueue().schedule(new hudson.model.Queue.Task() {
            public String getName() {
                return "other";
            }

            public String getDisplayName() {
                return "other";
            }

            public hudson.model.Queue.Executable createExecutable() {
                return () -> { };
            }
        }, 0);
        // Only c's own downloads are counted, not the unrelated task scheduled in the same queue.
        assertEquals(4, c.getQueueItems().size());

        // maintain() runs the queue once; afterwards no item of any kind is left, and the
        // downloads have stored into c's folders.
        jenkins.getQueue().maintain();
        assertEquals(0, jenkins.getQueue().getItems().length);
        assertTrue(c.getPlugins().get("foo").containsKey(v("1.0")));
        assertTrue(c.getCoreVersions().containsKey(v("1.0")));

        // the host runs its queue by itself
        assertTrue(c.deleteCore("1.0"));
        c.doDownloadCore(version("1.0"));
        // Polls up to 150 times at 100 ms (about 15 seconds) for the running instance to process
        // the queue without maintain().
        for (int i = 0; i < 150 && !c.getCoreVersions().containsKey(v("1.0")); i++) {
            Thread.sleep(100);
        }
        assertTrue(c.getCoreVersions().containsKey(v("1.0")));
    }

    @Test
    void centersThatMirrorEachOtherOfferEachOthersPlugins() throws Exception {
        UpdateCenter a = center("a");
        UpdateCenter b = center("b");
        publish(a, hpi("foo", "1.0"));
        publish(b, hpi("bar", "1.0"));
        // Each center takes the other as its source, which forms a cycle, yet each still offers
        // the other's plugin.
        a.setSources(List.of(local("b")));
        b.setSources(List.of(local("a")));
        assertTrue(a.getPluginsData().stream().anyMatch(p -> p.getName().equals("bar") && p.getUpdates().containsKey(v("1.0"))));
        assertTrue(b.getPluginsData().stream().anyMatch(p -> p.getName().equals("foo") && p.getUpdates().containsKey(v("1.0"))));
        // The cycle leaves a with only the JDK installer name.
        assertEquals(Set.of(JDKInstaller.class.getName()), a.getToolInstallerNames());
    }

    @Test
    void allUpdatesTakesStoredPluginsOnlyAndEverythingTakesNewOnesToo() throws Exception {
        UpdateCenter a = center("a");
        UpdateCenter c = center("c");
        publish(a, hpi("foo", "2.0"), hpi("bar", "1.0"), war("2.0"));
        c.uploadPlugin(in(hpi("foo", "1.0")));
        c.setSources(List.of(local("a")));
        c.reloadSources();

        // Queues only newer versions of plugins c already stores, plus the newer core: foo 2.0 and
        // core 2.0, so two items, with bar left out.
        c._downloadAllUpdates();
        assertEquals(2, c.getQueueItems().size());
        jenkins.getQueue().maintain();
        assertEquals(Set.of(v("1.0"), v("2.0")), c.getPlugins().get("foo").keySet());
        assertEquals(Set.of(v("2.0")), c.getCoreVersions().keySet());
        assertFalse(c.getPlugins().containsKey("bar"));

        // Also takes plugins c has never stored; by now only bar 1.0 is missing, so one item is
        // queued.
        c._downloadEverything();
        assertEquals(1, c.getQueueItems().size());
        jenkins.getQueue().maintain();
        assertTrue(c.getPlugins().get("bar").containsKey(v("1.0")));
    }

    @Test
    void httpDownloadsRetryAndNeedTheirStatus() throws Exception {
        UpdateCenter c = center("c");
        String url;
        try (MockWebServer server = new MockWebServer()) {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            url = server.url("/file").toString();
            // a plugin: a 500, a body cut short, then the file
            server.enqueue(file(500, new byte[0]));
            server.enqueue(file(200, hpi("foo", "1.0")).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            server.enqueue(file(200, hpi("foo", "1.0")));
            // Each download attempt is one request: the 500 and the cut body each cause a retry,
            // and the third attempt stores the file.
            c._downloadPlugin(url, null, null, null);
            assertEquals(3, server.getRequestCount());
            assertTrue(c.getPlugins().get("foo").containsKey(v("1.0")));

            // a core takes any 2xx, a plugin only 200
            server.enqueue(file(203, war("1.0")));
            c._downloadCore(url, null, null, null);
            assertTrue(c.getCoreVersions().containsKey(v("1.0")));
            // Each 203 answer is refused for a plugin, so the call tries three times and throws.
            // The server count is 3 + 1 + 3 = 7 requests.
            for (int i = 0; i < 3; i++) {
                server.enqueue(file(203, hpi("bar", "1.0")));
            }
            assertThrows(IOException.class, () -> c._downloadPlugin(url, null));
            assertEquals(7, server.getRequestCount());
            assertFalse(c.getPlugins().containsKey("bar"));
        }
        // nobody answers: the last failure is thrown
        assertThrows(IOException.class, () -> c._downloadCore(url, null));
        assertEquals(Set.of(v("1.0")), c.getCoreVersions().keySet());
    }

    @Test
    void integrityIsCheckedWithTheStrongestDigestGiven() throws Exception {
        UpdateCenter a = center("a");
        UpdateCenter c = center("c");
        PluginEntry foo = a.uploadPlugin(in(hpi("foo", "1.0")));
        PluginEntry bar = a.uploadPlugin(in(hpi("bar", "1.0")));
        PluginEntry baz = a.uploadPlugin(in(hpi("baz", "1.0")));
        a.uploadCore(in(war("1.0")));
        String fooUrl = "local:a:/plugins/foo/1.0/foo.hpi";
        // a wrong SHA-512 refuses, whatever the weaker ones say
        c._downloadPlugin(fooUrl, foo.getSha1(), foo.getSha256(), bar.getSha512());
        // without SHA-512, a wrong SHA-256 refuses
        c._downloadPlugin("local:a:/plugins/bar/1.0/bar.hpi", bar.getSha1(), foo.getSha256(), null);
        // with SHA-256 given, a wrong SHA-1 is not looked at
        c._downloadPlugin("local:a:/plugins/baz/1.0/baz.hpi", foo.getSha1(), baz.getSha256(), null);
        // SHA-1 alone is checked
        c._downloadCore("local:a:/core/1.0/jenkins.war", foo.getSha1());
        // Only baz passed its checks, and the refused downloads left no version folder behind.
        assertEquals(Set.of("baz"), c.getPlugins().keySet());
        assertFalse(new File(c.getPluginsDir(), "foo").exists());
        assertTrue(c.getCoreVersions().isEmpty());
        assertFalse(new File(c.getCoreDir(), "1.0").exists());

        StaplerRequest req = mock(StaplerRequest.class);
        // Turning on ignoreDownloadIntegrity through the configuration form lets the same wrong
        // SHA-512 through.
        when(req.getSubmittedForm()).thenReturn(JSONObject.fromObject(
                "{name: 'c', ignoreDownloadIntegrity: true, newPluginVersionStrategy: 'NONE'}"));
        c.doConfigSubmit(req, mock(StaplerResponse.class));
        c._downloadPlugin(fooUrl, null, null, bar.getSha512());
        assertTrue(c.getPlugins().get("foo").containsKey(v("1.0")));
    }

    @Test
    void localUrlsOutsideAnotherCentersLayoutAreRefused() throws Exception {
        UpdateCenter a = center("a");
        UpdateCenter c = center("c");
        a.uploadPlugin(in(hpi("foo", "1.0")));
        // valid archives where only the URL checks stop a copy
        Files.write(new File(a.getPluginsDir(), "foo/1.0/bar.hpi").toPath(), hpi("bar", "1.0"));
        Files.write(new File(a.getRootDir(), "jenkins.war").toPath(), war("1.0"));
        // Each URL is refused with ServletException: it has no path, has a trailing part, names an
        // unknown center, names a file not called after its plugin folder, or points outside the
        // plugins and core folders.
        for (String url : List.of("local:a", "local:a:/plugins/foo/1.0/foo.hpi:x",
                "local:nope:/plugins/foo/1.0/foo.hpi", "local:a:/plugins/foo/1.0/bar.hpi", "local:a:/config.xml")) {
            assertThrows(ServletException.class, () -> c._downloadPlugin(url, null, null, null), url);
        }
        // A core path that climbs out of the core folder with .. is refused as well.
        assertThrows(ServletException.class, () -> c._downloadCore("local:a:/core/../jenkins.war", null));
        // None of the refused URLs copied anything into c.
        assertTrue(c.getPlugins().isEmpty());
        assertTrue(c.getCoreVersions().isEmpty());
    }
}
