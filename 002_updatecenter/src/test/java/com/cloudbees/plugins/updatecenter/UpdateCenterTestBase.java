package com.cloudbees.plugins.updatecenter;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.cloudbees.jenkins.updates.versioning.VersionNumber;
import hudson.ExtensionList;
import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;
import hudson.security.Permission;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import jenkins.model.Jenkins;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.RequestImpl;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest;

/** Boots the host stand-in on a fresh folder for each test and builds plugin and core archives. */
abstract class UpdateCenterTestBase {
    @TempDir
    File home;
    Jenkins jenkins;

    @BeforeEach
    void boot() {
        jenkins = new Jenkins(home);
    }

    @AfterEach
    void stop() {
        jenkins.cleanUp();
    }

    /** Reloads the item from disk through a new host on the same folder. */
    UpdateCenter reload(String name) {
        jenkins.cleanUp();
        jenkins = new Jenkins(home);
        return (UpdateCenter) jenkins.getItem(name);
    }

    /** Sets a strategy under which every user holds just the granted permissions. */
    void allow(Predicate<Permission> granted) {
        jenkins.setAuthorizationStrategy(new AuthorizationStrategy() {
            @Override
            public ACL getRootACL() {
                return ACL.lambda((user, p) -> granted.test(p));
            }
        });
    }

    /** Creates a center the way the host does, through its descriptor. */
    UpdateCenter center(String name) throws IOException {
        return jenkins.createProject(ExtensionList.lookupSingleton(UpdateCenter.DescriptorImpl.class), name);
    }

    /** An archive whose manifest holds the given attribute pairs (null values left out). */
    static byte[] archive(String... attributes) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                manifest.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JarOutputStream(bytes, manifest).close();
        return bytes.toByteArray();
    }

    static InputStream in(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    static VersionNumber v(String version) {
        return new VersionNumber(version);
    }

    static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    /** A request whose "version" parameter is the given one. */
    static StaplerRequest version(String version) {
        StaplerRequest req = mock(StaplerRequest.class);
        when(req.getParameter("version")).thenReturn(version);
        return req;
    }

    /** Stapler's own request for a POST of the form, over one proxy that is servlet request, config and context. */
    static StaplerRequest post(Object form, String apply) throws ServletException {
        Map<String, Object> answers = new HashMap<>(Map.of("getMethod", "POST", "getServletName", "s", "json", form.toString()));
        answers.put("core:apply", apply);
        answers.put("getParameterMap", Map.of("json", form));
        Object servlet = Proxy.newProxyInstance(UpdateCenterTestBase.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class, ServletConfig.class, ServletContext.class},
                (p, m, a) -> m.getName().equals("getServletContext") ? p : answers.get(a == null ? m.getName() : a[0]));
        Stapler stapler = new Stapler();
        stapler.init((ServletConfig) servlet);
        return new RequestImpl(stapler, (HttpServletRequest) servlet, new ArrayList<>(), null);
    }

    static byte[] hpi(String name, String version) throws IOException {
        return archive("Short-Name", name, "Plugin-Version", version);
    }

    static byte[] war(String version) throws IOException {
        return archive("Implementation-Version", version);
    }
}
