/*
 * Tests how a single update center stores, scans, promotes, deletes and publishes plugin and core
 * archives. Helpers fake the web layer with Mockito. upload wraps bytes as a form file item. serve
 * runs a handler against a mocked request and response and records everything written, served,
 * redirected or set as a status. fetch resolves a public URL through the root actions to the
 * object that answers it. The file helpers compare a center's folder with the expected layout, in
 * which each accepted archive has .sha1, .sha256 and .sha512 files beside it and config.xml sits
 * at the root.
 */
package com.cloudbees.plugins.updatecenter;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.data.UpdatesEntry;
import com.cloudbees.plugins.updatecenter.signature.NoCertificationProvider;
import hudson.ExtensionList;
import hudson.Util;
import hudson.model.HealthReport;
import hudson.model.UnprotectedRootAction;
import hudson.security.ACL;
import hudson.security.ACLContext;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import jenkins.model.JenkinsLocationConfiguration;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

/** Storing, promoting and publishing (U1-U5, U9, U10, U14). */
class UpdateCenterStoreTest extends UpdateCenterTestBase {
    /**
     * Class name of the only tool installer a center lists when no source adds others.
     */
    static final String JDK = "hudson.tools.JDKInstaller";

    /**
     * A request handler allowed to throw, so serve can take doDynamic and generateResponse calls
     * as lambdas.
     */
    interface Handler {
        void handle(StaplerRequest req, StaplerResponse rsp) throws Exception;
    }

    /**
     * Returns a request whose form field "name" holds the bytes, which is where the upload
     * handlers read the file.
     */
    static StaplerRequest upload(byte[] bytes) throws Exception {
        FileItem item = mock(FileItem.class);
        when(item.getInputStream()).thenReturn(in(bytes));
        StaplerRequest req = mock(StaplerRequest.class);
        when(req.getFileItem("name")).thenReturn(item);
        return req;
    }

    /** The redirect target, or "status N", that a handler's answer sends. */
    static String sent(HttpResponse r) throws Exception {
        return serve((req, rsp) -> r.generateResponse(req, rsp, null), "");
    }

    /** What a staple writes or serves for the path, or "status N". */
    static String serve(Handler h, String path) throws Exception {
        // Every response method the handlers use appends to one buffer, so the result is whatever
        // the handler produced, in order.
        StaplerRequest req = mock(StaplerRequest.class);
        when(req.getRestOfPath()).thenReturn(path);
        StaplerResponse rsp = mock(StaplerResponse.class);
        StringWriter out = new StringWriter();
        when(rsp.getWriter()).thenReturn(new PrintWriter(out));
        // Served bodies are decoded as ISO-8859-1, one char per byte, so binary archives compare
        // equal to a string built the same way.
        doAnswer(a -> out.append(new String(a.<InputStream>getArgument(1).readAllBytes(), ISO_8859_1)))
                .when(rsp).serveFile(any(), any(InputStream.class), anyLong(), anyLong(), anyString());
        doAnswer(a -> out.append("status " + a.getArgument(0))).when(rsp).sendError(anyInt());
        doAnswer(a -> out.append("status " + a.getArgument(0))).when(rsp).setStatus(anyInt());
        // Only the redirect target, the second argument, is recorded.
        doAnswer(a -> out.append(a.<String>getArgument(1))).when(rsp).sendRedirect(anyInt(), anyString());
        h.handle(req, rsp);
        return out.toString();
    }

    /**
     * What the web layer answers at a URL: after the root URL, the root action named by the first token, its getter
     * for the second given the third, then that staple's doDynamic with the rest of the path; null answers 404.
     */
    String fetch(String url) throws Exception {
        // Splits the part after the root URL into at most four tokens. For example,
        // updateCenters/updates/<key>/update-center.json gives the root action, the getter name,
        // the key and the rest.
        String[] t = url.substring(jenkins.getRootUrl().length()).split("/", 4);
        UnprotectedRootAction root = ExtensionList.lookup(UnprotectedRootAction.class).stream()
                .filter(a -> t[0].equals(a.getUrlName())).findFirst().orElseThrow();
        // Calls the getter reflectively, for example getUpdates(key). A null result means the key
        // matched no center.
        Object staple = root.getClass().getMethod("get" + StringUtils.capitalize(t[1]), String.class).invoke(root, t[2]);
        return staple == null ? "status 404" : serve((req, rsp) -> staple.getClass()
                .getMethod("doDynamic", StaplerRequest.class, StaplerResponse.class).invoke(staple, req, rsp), "/" + t[3]);
    }

    static String digest(String algorithm, byte[] bytes) throws Exception {
        // Base64 of the raw digest, the form the checksum files hold.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    static File write(File f, byte[] bytes) throws IOException {
        // Creates missing folders, so tests can place files anywhere in the layout.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** The file and its three checksum files hold the bytes and their digests. */
    static void assertStored(File f, byte[] bytes) throws Exception {
        assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
        for (String a : new String[]{"1", "256", "512"}) {
            assertEquals(digest("SHA-" + a, bytes), read(new File(f.getPath() + ".sha" + a)));
        }
    }

    /** Every file below the center's folder, relative to it. */
    static Set<String> files(UpdateCenter c) throws IOException {
        Path root = c.getRootDir().toPath();
        try (Stream<Path> s = Files.walk(root)) {
            // Backslashes become slashes, so the paths compare the same on every platform.
            return s.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static Set<String> stored(String... paths) {
        // config.xml is expected in every center folder these tests check.
        Set<String> r = new TreeSet<>(Set.of("config.xml"));
        for (String p : paths) {
            // Each accepted archive comes with its three checksum files.
            r.addAll(List.of(p, p + ".sha1", p + ".sha256", p + ".sha512"));
        }
        return r;
    }

    static List<String> names(Collection<PluginData> plugins) {
        return plugins.stream().map(PluginData::getName).collect(Collectors.toList());
    }

    @Test
    void createSaveAndLoadOldData() throws Exception {
        UpdateCenter c = center("alpha");
        assertTrue(c.getCoreVersions().isEmpty()); // init() ran on create
        c.uploadPlugin(in(hpi("foo", "1.0")));
        c.uploadCore(in(war("2.0")));
        c.save();
        // Old data: no sources, certification provider, strategy or core data; an id to sanitise.
        File xml = new File(c.getRootDir(), "config.xml");
        // The regex removes each named element with the whitespace before it. The element may be
        // self-closed or run to its matching closing tag, found through the \1 backreference.
        String old = read(xml).replaceAll("(?s)\\s*<(sources|certificationProvider|newPluginVersionStrategy|coreData)"
                + "\\b.*?(/>|</\\1>)", "").replace("<properties/>", "<properties/><id>my center!</id>");
        Files.writeString(xml.toPath(), old);

        c = reload("alpha");
        assertTrue(c.getSources().isEmpty());
        assertInstanceOf(NoCertificationProvider.class, c.getCertificationProvider());
        assertSame(NewPluginVersionStrategy.NONE, c.getNewPluginVersionStrategy());
        // The space and the "!" are dropped from the id.
        assertEquals("mycenter", c.getId());
        // init() ran on load
        assertEquals(Set.of(v("2.0")), c.getCoreVersions().keySet());
        assertEquals(Set.of(v("1.0")), c.getPlugin("foo").getVersions().keySet());
    }

    @Test
    void diskScanKeepsTheLayoutAndSkipsTheRest() throws Exception {
        File root = center("alpha").getRootDir();
        byte[] foo = hpi("foo", "1.0");
        byte[] core = war("2.1");
        write(new File(root, "plugins/foo/1.0/foo.hpi"), foo);
        // An existing checksum file is kept as it is, not recomputed.
        write(new File(root, "plugins/foo/1.0/foo.hpi.sha1"), "kept".getBytes());
        write(new File(root, "plugins/foo/1.0/bar.hpi"), hpi("bar", "1.0")); // not named after its folder
        write(new File(root, "plugins/baz/baz.hpi"), hpi("baz", "1.0")); // wrong depth
        write(new File(root, "plugins/bad/1.0/bad.hpi"), hpi("bad", "1.0!")); // invalid version
        write(new File(root, "plugins/none/1.0/none.hpi"), hpi("none", null)); // no version
        write(new File(root, "core/2.0/jenkins.war"), war("2.0"));
        // A .war below core is accepted at any depth and under any name, with its version read
        // from the archive.
        write(new File(root, "core/any/where/x.war"), core);
        // A version containing .. is skipped, as is a war without a version.
        write(new File(root, "core/bad/jenkins.war"), war("../2"));
        write(new File(root, "core/none/jenkins.war"), war(null));

        // Reloading the center rescans its folder.
        UpdateCenter c = reload("alpha");
        assertEquals(Set.of("foo"), c.getPlugins().keySet());
        assertEquals(Set.of(v("2.0"), v("2.1")), c.getCoreVersions().keySet());
        assertEquals("kept", read(new File(root, "plugins/foo/1.0/foo.hpi.sha1")));
        assertEquals(digest("SHA-256", foo), read(new File(root, "plugins/foo/1.0/foo.hpi.sha256")));
        // The missing checksum files were written for the war that was accepted.
        assertStored(new File(root, "core/any/where/x.war"), core);
        Set<String> expected = stored("core/2.0/jenkins.war", "core/any/where/x.war", "plugins/foo/1.0/foo.hpi");
        expected.addAll(List.of("plugins/foo/1.0/bar.hpi", "plugins/baz/baz.hpi", "plugins/bad/1.0/bad.hpi",
                "plugins/none/1.0/none.hpi", "core/bad/jenkins.war", "core/none/jenkins.war"));
        // Skipped files stay on disk; the scan deletes nothing.
        assertEquals(expected, files(c));
    }

    @Test
    void pluginUploadStoresValidFilesOnly() throws Exception {
        UpdateCenter c = center("alpha");
        byte[] foo = hpi("foo", "1.0");
        StaplerRequest req = upload(foo);
        // A stored upload redirects to "." and deletes the uploaded form item.
        assertEquals(".", sent(c.doUploadPlugin(req)));
        verify(req.getFileItem("name")).delete();
        assertStored(new File(c.getPluginsDir(), "foo/1.0/foo.hpi"), foo);
        assertEquals(Set.of(v("1.0")), c.getPlugin("foo").getVersions().keySet());

        // A plugin without a version sends the user back to "upload".
        assertEquals("upload", sent(c.doUploadPlugin(upload(hpi("bar", null)))));
        // A name with a dot, or a version with .., is refused with null and leaves nothing on
        // disk.
        assertNull(c.uploadPlugin(in(hpi("a.b", "1.0"))));
        assertNull(c.uploadPlugin(in(hpi("bar", "../1"))));
        assertEquals(stored("plugins/foo/1.0/foo.hpi"), files(c));
        assertEquals(List.of("foo"), names(c.getPluginsData()));
    }

    @Test
    void coreUploadStoresVersionedWars() throws Exception {
        UpdateCenter c = center("alpha");
        byte[] war = war("2.0");
        assertEquals(".", sent(c.doUploadCore(upload(war))));
        assertStored(new File(c.getCoreDir(), "2.0/jenkins.war"), war);
        assertEquals(Set.of(v("2.0")), c.getCoreVersions().keySet());

        // An archive that carries only a plugin name and no core version redirects to
        // "upload-core" and stores nothing.
        assertEquals("upload-core", sent(c.doUploadCore(upload(archive("Short-Name", "x")))));
        assertEquals(stored("core/2.0/jenkins.war"), files(c));
    }

    @Test
    void deleteRemovesFilesAndVersions() throws Exception {
        UpdateCenter c = center("alpha");
        c.uploadPlugin(in(hpi("foo", "1.0")));
        c.uploadPlugin(in(hpi("foo", "2.0")));
        PluginData data = c.getPlugin("foo");
        // Deleting a version that is not stored answers 404.
        assertEquals("status 404", sent(data.doDelete(version(null), "3.0")));
        assertFalse(c.deletePlugin("nope", "1.0"));
        data.doPromote(version("1.0"));
        // Deleting the promoted version clears the promotion.
        assertEquals(".", sent(data.doDelete(version(null), "1.0")));
        assertNull(data.getPromotedVersion());
        assertFalse(new File(c.getPluginsDir(), "foo/1.0/foo.hpi").exists());
        assertEquals(Set.of(v("2.0")), c.getPlugin("foo").getVersions().keySet());
        assertTrue(c.deletePlugin("foo", "2.0"));
        // The whole version folder goes, not only the archive.
        assertFalse(new File(c.getPluginsDir(), "foo/2.0").exists());
        assertTrue(c.getPlugin("foo").getVersions().isEmpty());

        c.uploadCore(in(war("2.0")));
        c.uploadCore(in(war("2.1")));
        assertTrue(c.deleteCore("2.0"));
        assertFalse(new File(c.getCoreDir(), "2.0").exists());
        assertEquals("status 404", sent(c.doDeleteCore(version(null), "9.9")));
        c.doPromoteCore(version("2.1"));
        assertEquals(".", sent(c.doDeleteCore(version(null), "2.1")));
        assertFalse(new File(c.getCoreDir(), "2.1").exists());
        assertTrue(c.getCoreVersions().isEmpty());
        assertNull(c.getCoreData().getPromotedVersion()); // a deleted version is no longer promoted
    }

    @Test
    void promotionsArePublishedAndKept() throws Exception {
        UpdateCenter c = center("alpha");
        c.uploadCore(in(war("2.0")));
        CoreEntry core = c.uploadCore(in(war("2.1")));
        c.uploadPlugin(in(hpi("foo", "1.0")));
        c.uploadPlugin(in(hpi("bar", "1.0")));
        // Stored plugins are not published until one of their versions is promoted.
        assertEquals(List.of(), names(c.getPluginUpdates()));

        assertEquals(".", sent(c.doPromoteCore(version("2.1"))));
        assertTrue(c.isPromotedCore(core));
        assertFalse(c.isPromotedCore(c.getCoreVersions().get(v("2.0"))));
        assertEquals("status 404", sent(c.doPromoteCore(version("9.9")))); // not stored: promotion kept
        assertEquals("2.1", c.getCoreEntry().getVersion());
        assertEquals(".", sent(c.getPlugin("foo").doPromote(version("1.0"))));
        assertEquals(List.of("foo"), names(c.getPluginUpdates()));

        // Promotions are kept in config.xml and survive a reload.
        c = reload("alpha");
        assertEquals("2.1", c.getCoreEntry().getVersion());
        assertEquals(List.of("foo"), names(c.getPluginUpdates()));
        // A blank version clears the core promotion.
        assertEquals(".", sent(c.doPromoteCore(version(" "))));
        assertNull(c.getCoreEntry());
    }

    @Test
    void publishesEntryFilesAndInstallers() throws Exception {
        UpdateCenter c = center("alpha");
        byte[] foo = hpi("foo", "1.0");
        byte[] war = war("2.0");
        c.uploadPlugin(in(foo));
        c.uploadPlugin(in(hpi("bar", "1.0")));
        c.uploadCore(in(war));
        c.doPromoteCore(version("2.0"));
        c.getPlugin("foo").doPromote(version("1.0"));

        UpdatesEntry e = c.getUpdatesEntry();
        assertEquals("default", e.getId());
        assertEquals("2.0", e.getCore().getVersion());
        // Only the promoted plugin foo is published; bar is stored but not promoted.
        assertEquals(Set.of("foo"), e.getPlugins().keySet());
        JenkinsLocationConfiguration.get().setUrl("http://localhost:8080/ci");
        allow(p -> false);
        // The fetches run as "bob" after allow(p -> false); the unprotected key in each URL is
        // what selects the center.
        try (ACLContext bob = ACL.as("bob")) {
            JSONObject json = JSONObject.fromObject(fetch(c.getUpdatesUrl()));
            JSONObject expected = e.toJSON();
            // Published URLs are absolute: the content URL followed by the entry's relative URL.
            for (JSONObject o : List.of(expected.getJSONObject("core"), expected.getJSONObject("plugins").getJSONObject("foo"))) {
                o.put("url", c.getContentUrl() + "/" + o.getString("url"));
            }
            assertEquals(expected, json);
            String fooUrl = json.getJSONObject("plugins").getJSONObject("foo").getString("url");
            String warUrl = json.getJSONObject("core").getString("url");
            assertEquals(new String(foo, ISO_8859_1), fetch(fooUrl));
            assertEquals(new String(war, ISO_8859_1), fetch(warUrl));
            assertEquals(digest("SHA-1", war), fetch(warUrl + ".sha1"));
            // A wrong key matches no center and answers 404.
            assertEquals("status 404", fetch(c.getUpdatesUrl().replace(c.getUnprotectedKey(), "nokey")));
            assertSame(c, ExtensionList.lookupSingleton(UpdateCentersAction.class).getPlugin(c.getUnprotectedKey()).center);
        }
        // The updates object serves only update-center.json. The content object refuses config.xml
        // and any path that climbs out with .., answering 404.
        assertEquals("status 404", serve(c.getUpdates()::doDynamic, "/other.json"));
        assertEquals("status 404", serve(c.getContent()::doDynamic, "/config.xml"));
        assertEquals("status 404", serve(c.getContent()::doDynamic, "/plugins/foo/../../config.xml"));

        // With an empty path, the installers object lists the installer ids as a JSON array.
        assertEquals(JSONArray.fromObject(List.of(JDK)), JSONArray.fromObject(serve(c.getInstallers()::doDynamic, "")));
        JSONObject jdks = JSONObject.fromObject(serve(c.getInstallers()::doDynamic, "/" + JDK + ".json"));
        assertEquals(c.getJDKInstallers().toJSON(), jdks);
        assertEquals(2, jdks.getInt("version"));
        assertTrue(jdks.getJSONArray("data").isEmpty());
        // An unknown installer id answers 404 when served, yet getTools returns the same object
        // for it on each call.
        assertEquals("status 404", serve(c.getInstallers()::doDynamic, "/x.Tool.json"));
        assertEquals(Set.of(JDK), c.getToolInstallerNames());
        assertInstanceOf(JDKData.class, c.getTools(JDK));
        assertSame(c.getTools("x.Tool"), c.getTools("x.Tool"));
        assertEquals("x.Tool", c.getToolInstallers("x.Tool").toJSON().getString("id"));
    }

    @Test
    void urlsFollowTheRootUrlAndItemPlace() throws Exception {
        UpdateCenter c = center("alpha");
        // The unprotected key is the digest of the item's relative URL.
        String key = Util.getDigestOf("job/alpha/");
        assertEquals(key, c.getUnprotectedKey());
        assertEquals("job/alpha/", c.getFullUrl());
        // Once a root URL is set, the full URL and the public URLs become absolute under it.
        JenkinsLocationConfiguration.get().setUrl("http://localhost:8080/ci");
        String root = "http://localhost:8080/ci/";
        assertEquals(root + "job/alpha/", c.getFullUrl());
        assertEquals(root + "updateCenters/updates/" + key + "/update-center.json", c.getUpdatesUrl());
        assertEquals(root + "updateCenters/content/" + key, c.getContentUrl());
        assertEquals(root + "updateCenters/plugin/" + key + "/", c.getPluginUrl());
    }

    @Test
    void diskUsageAndHealth() throws Exception {
        UpdateCenter c = center("alpha");
        // Shows "-" before anything is stored; with nothing pending, the one health report scores
        // 100.
        assertEquals("-", c.getDiskUsageStr());
        List<HealthReport> health = c.getBuildHealthReports();
        assertEquals(1, health.size());
        assertEquals(100, health.get(0).getScore());
        assertEquals(Messages.NoUpdatesPending(), health.get(0).getDescription());

        write(new File(c.getPluginsDir(), "foo/1.0/foo.hpi"), new byte[100]);
        write(new File(c.getCoreDir(), "notes.txt"), new byte[5000]);
        File war = write(new File(c.getCoreDir(), "2.0/jenkins.war"), new byte[0]);
        // The war length is set so that the war plus the 100-byte hpi equals each size. The
        // 5000-byte notes.txt must not count, or every total would be 5000 too high. For example,
        // 1536 bytes (1.5 kB) shows as "2kB" and 5L << 20 shows as "5MB".
        long[] sizes = {500, 1536, 5L << 20, 3L << 30, 2L << 40};
        String[] shown = {"500B", "2kB", "5MB", "3GB", "2TB"};
        for (int i = 0; i < sizes.length; i++) {
            try (RandomAccessFile f = new RandomAccessFile(war, "rw")) {
                f.setLength(sizes[i] - 100); // sparse
            }
            assertEquals(sizes[i], c.getDiskUsage());
            assertEquals(shown[i], c.getDiskUsageStr());
        }
    }
}
