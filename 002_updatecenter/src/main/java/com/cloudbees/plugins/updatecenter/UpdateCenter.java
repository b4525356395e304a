/*
 * Keeps one update center item: a store of plugin (.hpi) and core (.war) archives under the item's
 * root directory, plus update data merged from its configured update sources. init scans
 * plugins/<name>/<version>/<name>.hpi and core/<version>/jenkins.war into sorted version maps.
 * reloadSources then merges what the sources offer and subtracts versions already stored, which
 * leaves the pending updates. Uploads, queued downloads and deletes write or remove files, then
 * refresh the shared maps and the persisted PluginData list while holding this object's monitor. A
 * periodic job runs once a minute; it performs the reload that init deferred and checks each
 * center's maintenance triggers.
 */
package com.cloudbees.plugins.updatecenter;

import com.cloudbees.jenkins.updates.data.Bundle;
import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.data.PluginEntry;
import com.cloudbees.jenkins.updates.data.URLFactory;
import com.cloudbees.jenkins.updates.data.UpdatesEntry;
import com.cloudbees.jenkins.updates.data.VersionEntry;
import com.cloudbees.jenkins.updates.versioning.VersionNumber;
import com.cloudbees.plugins.updatecenter.caching.Cache;
import com.cloudbees.plugins.updatecenter.caching.Caches;
import com.cloudbees.plugins.updatecenter.caching.Function;
import com.cloudbees.plugins.updatecenter.data.JDKEntry;
import com.cloudbees.plugins.updatecenter.data.JDKsEntry;
import com.cloudbees.plugins.updatecenter.data.ToolsEntry;
import com.cloudbees.plugins.updatecenter.signature.CertificationProvider;
import com.cloudbees.plugins.updatecenter.signature.CertificationProviderDescriptor;
import com.cloudbees.plugins.updatecenter.signature.NoCertificationProvider;
import com.cloudbees.plugins.updatecenter.signature.SelfCertificationProvider;
import com.cloudbees.plugins.updatecenter.sources.LocalUpdateSource;
import com.cloudbees.plugins.updatecenter.sources.UpdateSource;
import com.cloudbees.plugins.updatecenter.sources.UpdateSourceDescriptor;
import com.cloudbees.plugins.updatecenter.transfers.DownloadCoreTask;
import com.cloudbees.plugins.updatecenter.transfers.DownloadPluginTask;
import com.cloudbees.plugins.updatecenter.transfers.TransferComputer;
import com.cloudbees.plugins.updatecenter.transfers.TransferTask;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.DescriptorExtensionList;
import hudson.Extension;
import hudson.Util;
import hudson.model.Action;
import hudson.model.Computer;
import hudson.model.Descriptor;
import hudson.model.HealthReport;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.PeriodicWork;
import hudson.model.Queue;
import hudson.model.TopLevelItem;
import hudson.model.TopLevelItemDescriptor;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;
import hudson.tools.JDKInstaller;
import hudson.triggers.Trigger;
import hudson.triggers.TriggerDescriptor;
import hudson.util.AlternativeUiTextProvider;
import hudson.util.FormApply;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.okhttp.api.JenkinsOkHttpClient;
import io.jenkins.plugins.okhttp.api.OkHttpFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import jenkins.model.Jenkins;
import jenkins.security.stapler.StaplerDispatchable;
import jenkins.util.SystemProperties;

import net.jcip.annotations.GuardedBy;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.Ancestor;
import org.kohsuke.stapler.HttpRedirect;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.interceptor.RequirePOST;

/**
 * Fields without the transient modifier are written by save(); transient fields are lost on
 * reload. Each transient field therefore needs a null-tolerant rebuild in readResolve, init or its
 * lazy getter before any other code uses it.
 */
public class UpdateCenter extends AbstractUpdateCenter<UpdateCenter> {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(UpdateCenter.class.getName());

    /**
     * The scope is declared for UpdateCenter and has the Jenkins root scope as its container, so
     * the four permissions below apply both at root level and on each update center item.
     */
    public static final PermissionScope UPDATE_CENTER = new PermissionScope(
            UpdateCenter.class, PermissionScope.JENKINS
    );
    public static final PermissionGroup PERMISSIONS =
            new PermissionGroup(UpdateCenter.class, Messages._UpdateCenter_Permissions_Title());
    /**
     * The fourth constructor argument is the implying permission. Anyone who holds the generic
     * Configure permission therefore also holds this one.
     */
    public static final Permission CONFIGURE = new Permission(
            PERMISSIONS,
            "Configure",
            Messages._UpdateCenter_ConfigurePermission_Description(),
            Permission.CONFIGURE,
            UPDATE_CENTER
    );
    /**
     * UPLOAD is implied by the generic Write permission. It guards doUploadPlugin and
     * doUploadCore.
     */
    public static final Permission UPLOAD = new Permission(
            PERMISSIONS,
            "Upload",
            Messages._UpdateCenter_UploadPermission_Description(),
            Permission.WRITE,
            UPDATE_CENTER
    );
    /**
     * PROMOTE is implied by Write in the same way as UPLOAD. Only the permission initialisation
     * block in DescriptorImpl refers to it directly here.
     */
    public static final Permission PROMOTE = new Permission(
            PERMISSIONS,
            "Promote",
            Messages._UpdateCenter_PromotePermission_Description(),
            Permission.WRITE,
            UPDATE_CENTER
    );
    /**
     * STORE is implied by PROMOTE rather than by Write directly. Granting PROMOTE grants STORE,
     * but not the other way round. STORE guards every path that queues a download.
     */
    public static final Permission STORE = new Permission(
            PERMISSIONS,
            "Store",
            Messages._UpdateCenter_StorePermission_Description(),
            PROMOTE,
            UPDATE_CENTER
    );

    /**
     * This is the number of HTTP attempts in _downloadPlugin and _downloadCore. With 0 or a
     * negative value the retry loops make no request at all.
     */
    private static final int DOWNLOAD_MAX_RETRY_COUNT = Integer.getInteger(UpdateCenter.class.getName() +
            ".DOWNLOAD_MAX_RETRY_COUNT", 3);

    /**
     * String.matches requires the whole version to fit. "2.1-beta (rc)" passes. "../x" is rejected
     * because the first character must be a letter, digit or underscore, and '/' is never allowed.
     * Versions become directory names, so each one stays a single path segment.
     */
    static String ALLOWED_VERSION_PATTERN = SystemProperties.getString(
            UpdateCenter.class.getName() + ".ALLOWED_VERSION_PATTERN",
            "[0-9a-zA-Z_][0-9a-zA-Z_.+ ()-]*"
    );

    /**
     * Plugin names may contain only ASCII letters, digits, underscores and hyphens, with at least
     * one character. "my-plugin_2" passes and "my.plugin" is rejected. The name is used both as a
     * directory name and as the .hpi file name.
     */
    static String ALLOWED_PLUGIN_NAME_PATTERN = SystemProperties.getString(
            UpdateCenter.class.getName() + ".ALLOWED_PLUGIN_NAME_PATTERN",
            "[0-9a-zA-Z_-]+"
    );

    /**
     * Maps plugin name to version to entry for the archives stored on disk. init builds it, and
     * uploads and downloads extend it. It stays null until init has run; getPlugins calls init
     * when it finds null.
     */
    @GuardedBy("this")
    @CheckForNull
    private transient SortedMap<String, SortedMap<VersionNumber, PluginEntry>> plugins;
    /**
     * Versions offered by the sources that are not stored locally, keyed like plugins.
     * reloadSources and deletePlugin replace it whole. It stays null until the first reload, and
     * updatePluginUpdatesData does nothing while it is null.
     */
    @GuardedBy("this")
    @CheckForNull
    private transient SortedMap<String, SortedMap<VersionNumber, PluginEntry>> pluginUpdates;
    /**
     * Holds the stored core versions and the pending core updates. It is persisted, and
     * readResolve recreates it if it is absent.
     */
    @GuardedBy("this")
    @NonNull
    private CoreData coreData = new CoreData(this);

    /**
     * One persisted PluginData per plugin name seen either on disk or among the updates. It is
     * kept sorted after every addition, and the shown code only ever adds to it, including in
     * deletePlugin.
     */
    @NonNull
    private List<PluginData> pluginsData = new ArrayList<PluginData>();

    /**
     * Maps a tool installer class name to a lazily evaluated BundleData. getTools fills it on
     * first request.
     */
    @SuppressWarnings("Convert2Diamond")
    @NonNull
    private transient ConcurrentMap<String, Cache<BundleData>> toolsData = new ConcurrentHashMap<String, Cache<BundleData>>();
    /**
     * The raw configured id. Readers go through getId, which sanitises it again and turns null
     * into "default".
     */
    @CheckForNull
    private String id;
    /**
     * When true, a checksum mismatch after a download is only logged and the archive is still
     * stored and registered.
     */
    private boolean ignoreDownloadIntegrity;
    /**
     * The ordered list of update sources. Order decides which source wins when two offer the same
     * version, and it also feeds hashSources.
     */
    @GuardedBy("this")
    @CheckForNull
    private List<UpdateSource> sources;

    /**
     * Lazy cache of tool installer class names gathered from all sources. Each access point
     * creates it when it is null.
     */
    @GuardedBy("this")
    @CheckForNull
    private transient Cache<Set<String>> installerClassNames;

    /**
     * getCertificationProvider replaces null with NoCertificationProvider. readResolve does the
     * same when the field deserialises as null.
     */
    @GuardedBy("this")
    @CheckForNull
    private CertificationProvider certificationProvider = new SelfCertificationProvider();

    /**
     * Applied to each PluginData created for a newly seen plugin name, whether it is found on disk
     * or among the updates.
     */
    private NewPluginVersionStrategy newPluginVersionStrategy = NewPluginVersionStrategy.NONE;

    // in minutes
    private long downloadTimeout = 15L;

    /**
     * Wall-clock time of the last data change or save. It is volatile because getLastModified
     * reads it without taking the monitor.
     */
    private transient volatile long lastModified;
    /**
     * The highest getUpdatesLastModified across the sources as of the last reload. getCoreData and
     * getPluginsData reload when any source reports a newer value. doConfigSubmit sets
     * Long.MIN_VALUE here so that the next read reloads.
     */
    private transient volatile long updatesLastModified;
    /**
     * getUpdates creates this once per loaded instance and returns the same object afterwards.
     */
    @GuardedBy("this")
    private transient UpdatesStaple updatesStaple; // cached

    /**
     * Triggers that init and setMaintenanceTriggers start. The Cron job checks them every minute.
     */
    @GuardedBy("this")
    @CheckForNull
    private List<UpdateCenterTrigger> maintenanceTriggers;

    /**
     * Set by init and run by checkTriggers on the next cron tick, which moves the source reload
     * off the init path. It is cleared only after a successful run, so a failing reload is retried
     * each minute.
     */
    private transient volatile Runnable postInitTask = null;

    /**
     * Only the parent group and name are set here. The transient maps stay empty or null until
     * init or the lazy getters run.
     */
    public UpdateCenter(ItemGroup parent, String name) {
        super(parent, name);
    }

    /**
     * Restores the invariants that the rest of the class assumes after deserialisation. It fills
     * every possibly-null collection or helper, reattaches sources to this container and stamps
     * lastModified. All of this happens under the instance's monitor so that concurrent readers
     * never see a half-built state.
     */
    @Override
    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE",
            justification = "Migration of legacy data may break otherwise invariant conditions")
    protected Object readResolve() throws ObjectStreamException {
        UpdateCenter that = (UpdateCenter) super.readResolve();
        synchronized (that) {
            // A missing id falls back to the item name. A present id goes through the same
            // character filter that getId applies.
            if (that.id == null) {
                that.id = that.name;
            } else {
                that.id = fixId(that.id);
            }
            if (that.sources == null) {
                that.sources = new ArrayList<UpdateSource>();
            } else {
                // Sources are deserialised without their container link, so each one is pointed
                // back at this center.
                for (UpdateSource source : that.sources) {
                    source.setContainer(that);
                }
            }
            if (that.maintenanceTriggers == null) {
                that.maintenanceTriggers = new ArrayList<UpdateCenterTrigger>();
            }
            if (that.certificationProvider == null) {
                that.certificationProvider = new NoCertificationProvider();
            }
            if (that.installerClassNames == null) {
                that.installerClassNames = Caches.lazy(new GetInstallerClassNames(this));
            }
            if (that.toolsData == null) {
                that.toolsData = new ConcurrentHashMap<String, Cache<BundleData>>();
            }
            if (that.coreData == null) {
                that.coreData = new CoreData(that);
            }
            if (that.newPluginVersionStrategy == null) {
                that.newPluginVersionStrategy = NewPluginVersionStrategy.NONE;
            }
            // Stamping the load time makes lastModified-based consumers treat the data as fresh
            // after a restart.
            that.lastModified = System.currentTimeMillis();
        }
        return that;
    }

    /**
     * Rebuilds the stored plugin and core maps from the files on disk. File parsing and checksum
     * writing happen without the lock, and the results are swapped in under it. Merging updates
     * from the sources is deferred to postInitTask rather than done inline. The method ends by
     * starting the maintenance triggers. doDoReload and the lazy path in getPlugins call it again,
     * and each call discards any previously loaded core updates.
     */
    @Override
    @SuppressWarnings("Convert2Diamond")
    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE",
            justification = "Initialization of effectively final fields which are transient")
    protected void init() {
        SortedMap<String, SortedMap<VersionNumber, PluginEntry>> plugins =
                new TreeMap<String, SortedMap<VersionNumber, PluginEntry>>();
        SortedMap<VersionNumber, CoreEntry> cores = new TreeMap<VersionNumber, CoreEntry>();
        File pluginsDir = getPluginsDir();
        // The listing is recursive, so the checks below accept only the exact
        // plugins/<name>/<version>/<name>.hpi shape. plugins/foo/1.0/foo.hpi is kept.
        // plugins/foo/foo.hpi fails the grandparent test. plugins/foo/1.0/bar.hpi fails the file
        // name test.
        for (File f : listFiles(pluginsDir, "hpi")) {
            // These null checks guard the chained getParentFile calls that follow. A file too
            // close to the filesystem root would otherwise cause a NullPointerException.
            if (f.getParentFile() == null) {
                LOGGER.log(Level.FINER, "Update center {0}: ignoring {1} as it has an invalid parent directory",
                        new Object[]{getName(), f});
                continue;
            }
            if (f.getParentFile().getParentFile() == null) {
                LOGGER.log(Level.FINER, "Update center {0}: ignoring {1} as it has an invalid parent directory",
                        new Object[]{getName(), f});
                continue;
            }
            if (!f.getParentFile().getParentFile().getParentFile().equals(pluginsDir)) {
                LOGGER.log(Level.FINER, "Update center {0}: ignoring {1} as it has an invalid parent directory",
                        new Object[]{getName(), f});
                continue;
            }
            // pluginName and pluginVersion come from the directory names and are used only for
            // logging and the file name check. The map key comes from the archive's own metadata
            // in addPluginVersion.
            String pluginName = f.getParentFile().getParentFile().getName();
            String pluginVersion = f.getParentFile().getName();
            if (!f.getName().equals(pluginName + ".hpi")) {
                LOGGER.log(Level.FINER, "Update center {0}: ignoring {1} as it is not called {2}",
                        new Object[]{getName(), f, pluginName + ".hpi"});
                continue;
            }
            // we have a plugin
            try {
                // A null result means the jar holds no usable plugin metadata. The file is then
                // skipped, although the "Found plugin" message below is still logged.
                PluginEntry plugin = PluginEntry.fromJarFile(f, new PluginsURLFactory());
                if (plugin != null) {
                    // This throws IllegalArgumentException for a bad name or version. The catch
                    // below turns that into an INFO log and skips the file, so one bad archive
                    // does not abort the scan.
                    requireValidMetadata(plugin.getName(), plugin.getVersion());
                    // Passing overwrite=false keeps any checksum sidecar files already present and
                    // writes only the missing ones.
                    saveChecksumsFor(f, plugin.getSha1(), plugin.getSha256(), plugin.getSha512(),
                            false);
                    addPluginVersion(plugins, plugin);
                }
                LOGGER.log(Level.FINE, "Update center {2}: Found plugin {0} version {1}",
                        new Object[]{pluginName, pluginVersion, getName()});
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.log(Level.INFO, e, () -> String
                        .format("Update center %s: ignoring %s because: %s", getName(), f, e.getMessage()));
            }
        }

        // Core archives are not checked for path shape. Any .war under core/ is accepted, and the
        // key comes from the version inside the archive.
        for (File f : listFiles(getCoreDir(), "war")) {
            try {
                CoreEntry core = CoreEntry.fromWarFile(f, new CoreURLFactory());
                if (core != null) {
                    // "unused" satisfies the name pattern, so only the core version is actually
                    // validated.
                    requireValidMetadata("unused", core.getVersion());
                    saveChecksumsFor(f, core.getSha1(), core.getSha256(), core.getSha512(),
                            false);
                    // A core whose version string does not parse to a VersionNumber is dropped
                    // without a log message.
                    VersionNumber coreVersionNumber = core.getVersionNumber();
                    if (coreVersionNumber != null) {
                        cores.put(coreVersionNumber, core);
                        LOGGER.log(Level.FINE, "Update center {0}: Found core version {1}",
                                new Object[]{getName(), core.getVersion()});
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.log(Level.INFO, e, () -> String
                        .format("Update center %s: ignoring %s because: %s", getName(), f, e.getMessage()));
            }
        }

        // Published state is replaced under the monitor so that readers see the core maps, the
        // plugin map and the PluginData links change together.
        synchronized (this) {
            coreData.setOwner(this);
            coreData.setVersions(cores);
            // Core updates are emptied here and filled again only when postInitTask runs
            // reloadSources.
            coreData.setUpdates(new TreeMap<VersionNumber, CoreEntry>());
            // updatePluginData needs this new map in place before it runs, because it repoints
            // every PluginData at its entry.
            this.plugins = plugins;
            updatePluginData();
            if (this.installerClassNames == null) {
                this.installerClassNames = Caches.lazy(new GetInstallerClassNames(this));
            }
            if (this.maintenanceTriggers == null) {
                this.maintenanceTriggers = new ArrayList<UpdateCenterTrigger>();
            }
            if (this.installerClassNames == null) {
                this.installerClassNames = Caches.lazy(new GetInstallerClassNames(this));
            }
            if (this.toolsData == null) {
                this.toolsData = new ConcurrentHashMap<String, Cache<BundleData>>();
            }
        }

        // The reload reads every source, possibly over the network. Running it from checkTriggers
        // keeps that cost out of init, which runs on load and during doDoReload.
        this.postInitTask = new Runnable() {
            @Override
            public void run() {
                reloadSources();
            }
        };

        // Trigger.start receives newInstance=false here because these triggers are existing
        // configuration being resumed. setMaintenanceTriggers passes true for triggers that were
        // just added.
        for (Trigger<UpdateCenter> t : getMaintenanceTriggers()) {
            t.start(this, false);
        }
    }

    /**
     * Checks the version before the name. A null version fails first with a NullPointerException
     * carrying the message "version". Mismatches throw IllegalArgumentException. Callers that
     * store files depend on this check to keep both values usable as single directory names.
     */
    @SuppressFBWarnings("NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE")
    static void requireValidMetadata(@Nullable String name, @Nullable String version) {
        Objects.requireNonNull(version, "version");
        if (!version.matches(ALLOWED_VERSION_PATTERN)) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        Objects.requireNonNull(name, "name");
        if (!name.matches(ALLOWED_PLUGIN_NAME_PATTERN)) {
            throw new IllegalArgumentException("Invalid name: " + name);
        }
    }

    /**
     * Writes the SHA-1, SHA-256 and SHA-512 sidecar files for one archive through VersionEntry.
     * Callers that have just replaced the archive pass true, so older sidecars are rewritten.
     */
    private static void saveChecksumsFor(File f, String sha1, String sha256, String sha512,
            boolean overwriteIfExists) {
        VersionEntry.saveSHA1ChecksumFor(f, sha1, overwriteIfExists);
        VersionEntry.saveSHA256ChecksumFor(f, sha256, overwriteIfExists);
        VersionEntry.saveSHA512ChecksumFor(f, sha512, overwriteIfExists);
    }

    /**
     * Works in two phases. The first reads all sources without the lock, because that is I/O. The
     * second subtracts already-stored versions under the lock. When two sources offer the same
     * version, the earlier source in the list wins. For example, if source A and source B both
     * offer foo 2.0, A's entry is kept. If foo 2.0 is already stored, the entry disappears from
     * the updates entirely.
     */
    public void reloadSources() {
        SortedMap<VersionNumber, CoreEntry> coreUpdates = new TreeMap<VersionNumber, CoreEntry>();
        SortedMap<String, SortedMap<VersionNumber, PluginEntry>> pluginUpdates =
                new TreeMap<String, SortedMap<VersionNumber, PluginEntry>>();
        // Collects the newest source timestamp seen, so that later getCoreData and getPluginsData
        // calls can tell whether a source has changed since this reload.
        long updatesLastModified = 0L;

        for (UpdateSource updateSource : getSources()) {
            try {
                updatesLastModified = Math.max(updatesLastModified, updateSource.getUpdatesLastModified());
                UpdatesEntry updatesEntry = updateSource.getUpdates();

                // Each source contributes at most one core entry, and a version already taken from
                // an earlier source is not replaced.
                CoreEntry coreUpdate = updatesEntry.getCore();
                if (coreUpdate != null) {
                    VersionNumber versionNumber = coreUpdate.getVersionNumber();
                    if (versionNumber != null && !coreUpdates.containsKey(versionNumber)) {
                        coreUpdates.put(versionNumber, coreUpdate);
                    }
                }

                for (Map.Entry<String, PluginEntry> entry : updatesEntry.getPlugins().entrySet()) {
                    PluginEntry pluginEntry = entry.getValue();
                    String pluginName = entry.getKey();
                    VersionNumber pluginVersion = pluginEntry.getVersionNumber();
                    // This branch adds a version only if no earlier source supplied it. A new name
                    // gets a fresh sorted map seeded with this single entry.
                    if (pluginUpdates.containsKey(pluginName)) {
                        SortedMap<VersionNumber, PluginEntry> pluginVersions = pluginUpdates.get(pluginName);
                        if (!pluginVersions.containsKey(pluginVersion)) {
                            pluginVersions.put(pluginVersion, pluginEntry);
                        }
                    } else {
                        pluginUpdates.put(pluginName, new TreeMap<VersionNumber, PluginEntry>(
                                Collections.singletonMap(pluginVersion, pluginEntry)
                        ));
                    }
                }
            } catch (
                    IOException e) {
                // A failing source is logged and skipped. Updates gathered from the other sources
                // are still published.
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }

        // We clear out any updates which are now installed in the current update center

        synchronized (this) {
            // The monitor is re-entrant, so calling this synchronized getter inside the block is
            // allowed.
            SortedMap<VersionNumber, CoreEntry> coreVersions = getCoreVersions();
            if (coreVersions != null) {
                coreUpdates.keySet().removeAll(coreVersions.keySet());
            }

            for (Map.Entry<String, SortedMap<VersionNumber, PluginEntry>> entry : pluginUpdates.entrySet()) {
                // getPlugins returns a copy of the outer map, and it may run init if plugins is
                // still null.
                SortedMap<VersionNumber, PluginEntry> p = getPlugins().get(entry.getKey());
                if (p != null) {
                    entry.getValue().keySet().removeAll(p.keySet());
                }
            }

            // The core and plugin update maps and the timestamp are swapped together, so they
            // always describe the same reload.
            coreData.setUpdates(coreUpdates);
            this.pluginUpdates = pluginUpdates;
            this.updatesLastModified = updatesLastModified;
        }
        // This call runs outside the block, but it is synchronized itself. It attaches the new
        // update maps to PluginData entries and creates entries for names known only from updates.
        updatePluginUpdatesData();
    }

    @Override
    public String getPronoun() {
        return AlternativeUiTextProvider.get(PRONOUN, this, getDescriptor().getDisplayName());
    }

    /**
     * A missing or non-directory path yields an empty set instead of an exception. Files are
     * matched by extension at any depth.
     */
    private static Collection<File> listFiles(File dir, String... extensions) {
        return dir.isDirectory() ? FileUtils.listFiles(dir, extensions, true) : Collections.<File>emptySet();
    }

    /**
     * Points every PluginData at its stored versions, removes pending updates that match a stored
     * version, and creates PluginData for names that appear on disk for the first time. For
     * example, if "bar" is stored but has no entry yet, a PluginData is created, the version
     * strategy is applied to it, it is added and sorted, and the list is saved.
     */
    @SuppressWarnings("Convert2Diamond")
    private synchronized void updatePluginData() {
        Set<String> known = new HashSet<String>();
        // A null plugin map is replaced by an empty one, so that the loops below and later readers
        // never see null.
        SortedMap<String, SortedMap<VersionNumber, PluginEntry>> plugins = this.plugins;
        if (plugins == null) {
            this.plugins = plugins = new TreeMap<String, SortedMap<VersionNumber, PluginEntry>>();
        }
        // Existing entries are repointed even when their plugin is no longer on disk. In that case
        // setVersions receives null.
        for (PluginData pluginData : pluginsData) {
            known.add(pluginData.getName());
            pluginData.setOwner(this);
            SortedMap<VersionNumber, PluginEntry> versions = plugins.get(pluginData.getName());
            pluginData.setVersions(versions);
            // A version that is now stored locally is no longer a pending update. For example,
            // with updates {1.1, 1.2} and stored {1.1}, only 1.2 remains.
            if (pluginUpdates != null && versions != null) {
                SortedMap<VersionNumber, PluginEntry> updates = pluginUpdates.get(pluginData.getName());
                if (updates != null) {
                    updates.keySet().removeAll(versions.keySet());
                }
            }
        }
        // unknown holds names present on disk that no PluginData covers yet.
        Set<String> unknown = new HashSet<String>(plugins.keySet());
        unknown.removeAll(known);
        for (String name : unknown) {
            PluginData pluginData = new PluginData(name);
            pluginData.setOwner(this);
            pluginData.setVersions(plugins.get(name));
            // The strategy is applied only to newly created entries, never to existing ones.
            newPluginVersionStrategy.apply(pluginData);
            pluginsData.add(pluginData);
        }
        // The list is re-sorted on every call, so getPluginsData always returns it in PluginData's
        // natural order.
        Collections.sort(pluginsData);
        // Saving happens only when the persisted list grew. A save failure is logged and the
        // in-memory state is kept.
        if (!unknown.isEmpty()) {
            // data changed, need to write it back to disk
            try {
                save();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Could not persist updated plugin updates data", e);
            }
        }
        // The timestamp is bumped even when nothing was saved, because version links may have
        // changed.
        this.lastModified = System.currentTimeMillis();
    }

    /**
     * The timestamp is updated in finally, so it advances even when persisting fails.
     */
    @Override
    public synchronized void save() throws IOException {
        try {
            super.save();
        } finally {
            this.lastModified = System.currentTimeMillis();
        }
    }

    /**
     * Attaches the current update maps to every PluginData and creates PluginData for names
     * offered only by sources. Each existing entry's updates are replaced, and an entry with no
     * offered updates gets null. Before the first reload pluginUpdates is null and the method
     * returns without changing anything.
     */
    private synchronized void updatePluginUpdatesData() {
        SortedMap<String, SortedMap<VersionNumber, PluginEntry>> pluginUpdates = this.pluginUpdates;
        if (pluginUpdates == null) {
            return;
        }
        Set<String> known = new HashSet<String>();
        for (PluginData pluginData : pluginsData) {
            known.add(pluginData.getName());
            pluginData.setUpdates(pluginUpdates.get(pluginData.getName()));
        }
        Set<String> unknown = new HashSet<String>(pluginUpdates.keySet());
        unknown.removeAll(known);
        // A name offered by a source but never stored still gets a PluginData, which is how
        // update-only plugins become visible.
        for (String name : unknown) {
            PluginData pluginData = new PluginData(name);
            pluginData.setOwner(this);
            pluginData.setUpdates(pluginUpdates.get(name));
            newPluginVersionStrategy.apply(pluginData);
            pluginsData.add(pluginData);
        }
        Collections.sort(pluginsData);
        if (!unknown.isEmpty()) {
            // data changed, need to write it back to disk
            try {
                save();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Could not persist updated plugin updates data", e);
            }
        }
    }

    /**
     * Files the entry under its own name and parsed version. Entries lacking either value are
     * ignored. A second entry with an equal version replaces the first.
     */
    @SuppressWarnings("Convert2Diamond")
    private void addPluginVersion(SortedMap<String, SortedMap<VersionNumber, PluginEntry>> plugins,
            PluginEntry plugin) {
        String pluginName = plugin.getName();
        VersionNumber pluginVersionNumber = plugin.getVersionNumber();
        if (pluginName == null || pluginVersionNumber == null) {
            return;
        }
        SortedMap<VersionNumber, PluginEntry> versions = plugins.get(pluginName);
        if (versions == null) {
            plugins.put(pluginName, versions = new TreeMap<VersionNumber, PluginEntry>());
        }
        versions.put(pluginVersionNumber, plugin);
    }

    /**
     * Drops cached data in every source first, so that the deferred reload after init fetches
     * fresh content. init then runs synchronously on the request thread.
     */
    @RequirePOST
    public HttpResponse doDoReload(StaplerRequest req) throws IOException, ServletException {
        checkPermission(CONFIGURE);
        // The source list is read under the monitor because setSources can replace it
        // concurrently.
        synchronized (this) {
            if (sources != null) {
                for (UpdateSource s : sources) {
                    // Force cache invalidation
                    s.invalidateCaches();
                }
            }
        }
        init();
        return new HttpRedirect(".");
    }

    /**
     * Checks STORE before queuing anything. downloadCore and downloadPlugin check STORE again for
     * each item.
     */
    @RequirePOST
    public HttpResponse doDoDownloadAllUpdates(StaplerRequest req) throws IOException, ServletException {
        checkPermission(STORE);
        _downloadAllUpdates();
        return new HttpRedirect(".");
    }

    /**
     * Queues every pending core update, then reloads sources and queues updates only for plugins
     * that already have at least one stored version. _downloadEverything differs only in also
     * covering plugins never stored here. The core update set is read before reloadSources, so
     * core versions offered only after that reload are not queued in this call.
     */
    public void _downloadAllUpdates() {
        SortedMap<VersionNumber, CoreEntry> coreUpdates;
        synchronized (this) {
            coreUpdates = coreData.getUpdates();
        }
        // Downloads are only queued here. The Jenkins queue runs the actual transfer later.
        if (coreUpdates != null && !coreUpdates.isEmpty()) {
            for (CoreEntry e : coreUpdates.values()) {
                LOGGER.log(Level.FINE, "Requesting download of core version {0} from {1}",
                        new Object[]{e.getVersion(), e.getUrl()});
                downloadCore(e);
            }
        } else {
            LOGGER.log(Level.FINE, "No core updates available for download");
        }
        // Refreshing before the plugin pass makes p.getUpdates() reflect the sources' current
        // offers.
        reloadSources();
        List<PluginData> pluginsData;
        synchronized (this) {
            // Iterates over a copy so that downloadPlugin, which locks this object, can run
            // without holding the monitor for the whole loop.
            pluginsData = new ArrayList<PluginData>(this.pluginsData);
        }
        // Plugins without stored versions are deliberately left out here; _downloadEverything
        // includes them.
        for (PluginData p : pluginsData) {
            SortedMap<VersionNumber, PluginEntry> versions = p.getVersions();
            if (versions == null || versions.isEmpty()) {
                // plugins without any stored version are skipped

            } else {
                SortedMap<VersionNumber, PluginEntry> pluginUpdates = p.getUpdates();
                if (pluginUpdates == null || pluginUpdates.isEmpty()) {
                    LOGGER.log(Level.FINE,
                            "Plugin {0} does not have any updates available for download", p.getName());
                } else {
                    for (PluginEntry e : pluginUpdates.values()) {
                        LOGGER.log(Level.FINE, "Requesting download of plugin {0} version {1} from {2}",
                                new Object[]{e.getName(), e.getVersion(), e.getUrl()});
                        downloadPlugin(e);
                    }
                }
            }
        }
    }

    /**
     * Uses the same STORE check and redirect as doDoDownloadAllUpdates, but covers every plugin
     * with pending updates.
     */
    @RequirePOST
    public HttpResponse doDoDownloadEverything(StaplerRequest req) throws IOException, ServletException {
        checkPermission(STORE);
        _downloadEverything();
        return new HttpRedirect(".");
    }

    /**
     * Same sequence as _downloadAllUpdates, except that plugins with no stored version are
     * included. Every version any source offers beyond what is stored gets queued.
     */
    public void _downloadEverything() {
        SortedMap<VersionNumber, CoreEntry> coreUpdates;
        synchronized (this) {
            coreUpdates = coreData.getUpdates();
        }
        if (coreUpdates != null && !coreUpdates.isEmpty()) {
            for (CoreEntry e : coreUpdates.values()) {
                LOGGER.log(Level.FINE, "Requesting download of core version {0} from {1}",
                        new Object[]{e.getVersion(), e.getUrl()});
                downloadCore(e);
            }
        } else {
            LOGGER.log(Level.FINE, "No core updates available for download");
        }
        reloadSources();
        List<PluginData> pluginsData;
        synchronized (this) {
            pluginsData = new ArrayList<PluginData>(this.pluginsData);
        }
        for (PluginData p : pluginsData) {
            SortedMap<VersionNumber, PluginEntry> pluginUpdates = p.getUpdates();
            if (pluginUpdates == null || pluginUpdates.isEmpty()) {
                LOGGER.log(Level.FINE,
                        "Plugin {0} does not have any updates available for download", p.getName());
            } else {
                for (PluginEntry e : pluginUpdates.values()) {
                    LOGGER.log(Level.FINE, "Requesting download of plugin {0} version {1} from {2}",
                            new Object[]{e.getName(), e.getVersion(), e.getUrl()});
                    downloadPlugin(e);
                }
            }
        }
    }

    /**
     * FormField "name" carries the uploaded archive. A rejected upload redirects back to the
     * upload page, an accepted one to the item page. The multipart temp item is deleted in every
     * case.
     */
    public HttpResponse doUploadPlugin(StaplerRequest req) throws IOException, ServletException {
        checkPermission(UPLOAD);
        FileItem fileItem = req.getFileItem("name");
        try {
            return (uploadPlugin(fileItem.getInputStream()) == null
                    ? new HttpRedirect("upload")
                    : new HttpRedirect(".")
            );
        } finally {
            fileItem.delete();
        }
    }

    /**
     * Spools the stream to a temp file, reads the plugin metadata, validates it and copies the
     * archive to plugins/<name>/<version>/<name>.hpi. The new version is then registered and
     * PluginData refreshed. Unreadable, nameless or invalid uploads return null. I/O failures
     * propagate. The input stream is always closed, and the temp file is removed or marked for
     * deletion on exit. For example, foo 1.0 ends up at plugins/foo/1.0/foo.hpi.
     */
    @CheckForNull
    public PluginEntry uploadPlugin(@NonNull InputStream stream) throws IOException {
        File tempFile = null;
        try {
            tempFile = File.createTempFile("upload", ".hpi", getRootDir());
            OutputStream os = new FileOutputStream(tempFile);
            try {
                IOUtils.copy(stream, os);
            } finally {
                IOUtils.closeQuietly(os);
            }
            PluginEntry plugin = PluginEntry.fromJarFile(tempFile, new PluginsURLFactory());
            // A null result means the file is not a plugin archive. Null tells doUploadPlugin to
            // send the user back to the upload form.
            if (plugin == null) {
                return null;
            }
            String version = plugin.getVersion();
            String pluginName = plugin.getName();
            if (StringUtils.isEmpty(pluginName) || StringUtils.isEmpty(version)) {
                return null;
            }
            // This check runs before the names are joined into a path, and an
            // IllegalArgumentException here is caught below and turned into a null result.
            requireValidMetadata(pluginName, version);
            File destDir = new File(new File(getPluginsDir(), pluginName), version);
            if (!destDir.isDirectory() && !destDir.mkdirs()) {
                throw new IOException("Could not create directory " + destDir + " to store plugin upload");
            }
            File destFile = new File(destDir, pluginName + ".hpi");
            FileUtils.copyFile(tempFile, destFile);
            // The checksums are computed from the uploaded content and overwrite any existing
            // sidecars, because the archive was just replaced.
            saveChecksumsFor(destFile, plugin.getSha1(), plugin.getSha256(), plugin.getSha512(),
                    true);
            // plugins may still be null if init never ran. Creating it here keeps the new version
            // from being lost.
            synchronized (this) {
                if (plugins == null) {
                    plugins = new TreeMap<String, SortedMap<VersionNumber, PluginEntry>>();
                }
                // updatePluginData then repoints PluginData and drops this version from pending
                // updates.
                addPluginVersion(plugins, plugin);
                LOGGER.log(Level.INFO, "Update center {2}: Uploaded plugin {0} version {1}",
                        new Object[]{pluginName, version, getName()});
                updatePluginData();
            }
            return plugin;
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.INFO, e, () -> String
                    .format("Update center %s: ignoring %s because: %s", getName(), "upload of a new plugin",
                            e.getMessage()));
            return null;
        } finally {
            IOUtils.closeQuietly(stream);
            // If the delete fails, the temp file is left for deletion at JVM exit.
            if (tempFile != null && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }
    }

    /**
     * Removes one stored plugin version and its archive, then rebuilds pending plugin updates from
     * every source. A deleted version that a source still offers therefore reappears as an update.
     * The method returns false when nothing is loaded, the name is unknown, the file is missing or
     * the version is not stored. The PluginData entry itself is kept.
     */
    @SuppressWarnings("Convert2Diamond")
    public synchronized boolean deletePlugin(String name, String version) {
        SortedMap<String, SortedMap<VersionNumber, PluginEntry>> plugins = this.plugins;
        if (plugins == null) {
            return false;
        }
        File destDir = new File(new File(getPluginsDir(), name), version);
        File target = new File(destDir, name + ".hpi");
        // getPlugin looks only at the persisted PluginData list, not at the plugins map.
        PluginData pluginData = getPlugin(name);
        if (pluginData == null) {
            return false;
        }
        SortedMap<VersionNumber, PluginEntry> versions = pluginData.getVersions();
        // All three conditions must hold before anything is deleted, and the version string is
        // parsed with the same ordering the maps use. If the file delete fails, the file is marked
        // for deletion on exit.
        if (target.isFile() && versions != null && versions.remove(new VersionNumber(version)) != null) {
            if (!target.delete()) {
                target.deleteOnExit();
            }
            // The version directory is removed only once no stored version of the plugin remains.
            // Otherwise the emptied version directory stays on disk.
            if (versions.isEmpty()) {
                try {
                    Util.deleteRecursive(destDir);
                } catch (IOException e) {
                    // ignore
                }
            }

            // This repeats reloadSources' plugin merge. The earlier source wins for duplicate
            // versions, and failing sources are logged and skipped.
            SortedMap<String, SortedMap<VersionNumber, PluginEntry>> pluginUpdates =
                    new TreeMap<String, SortedMap<VersionNumber, PluginEntry>>();
            long updatesLastModified = 0L;

            for (UpdateSource updateSource : getSources()) {
                try {
                    updatesLastModified = Math.max(updatesLastModified, updateSource.getUpdatesLastModified());
                    UpdatesEntry updatesEntry = updateSource.getUpdates();

                    for (Map.Entry<String, PluginEntry> entry : updatesEntry.getPlugins().entrySet()) {
                        PluginEntry pluginEntry = entry.getValue();
                        String pluginName = entry.getKey();
                        VersionNumber pluginVersion = pluginEntry.getVersionNumber();
                        if (pluginUpdates.containsKey(pluginName)) {
                            SortedMap<VersionNumber, PluginEntry> pluginVersions = pluginUpdates.get(pluginName);
                            if (!pluginVersions.containsKey(pluginVersion)) {
                                pluginVersions.put(pluginVersion, pluginEntry);
                            }
                        } else {
                            pluginUpdates.put(pluginName, new TreeMap<VersionNumber, PluginEntry>(
                                    Collections.singletonMap(pluginVersion, pluginEntry)
                            ));
                        }
                    }
                } catch (
                        IOException e) {
                    LOGGER.log(Level.WARNING, e.getMessage(), e);
                }
            }

            // We clear out any updates which are now installed in the current update center

            synchronized (this) {
                // Strips versions still stored locally, so that only the deleted version and
                // others not on disk count as updates.
                for (Map.Entry<String, SortedMap<VersionNumber, PluginEntry>> entry : pluginUpdates.entrySet()) {
                    SortedMap<VersionNumber, PluginEntry> p = getPlugins().get(entry.getKey());
                    if (p != null) {
                        entry.getValue().keySet().removeAll(p.keySet());
                    }
                }

                this.pluginUpdates = pluginUpdates;
                this.updatesLastModified = updatesLastModified;
            }
            // Runs under the same re-entrant monitor, and it creates PluginData for any
            // update-only names.
            updatePluginUpdatesData();

            try {
                // An explicit save persists the changed PluginData state even when
                // updatePluginUpdatesData found no new names. A failed save is only logged, and
                // true is still returned.
                save();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Could not persist updated plugin updates data", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Queues a download task with zero quiet period unless an equal DownloadPluginTask is already
     * waiting. The queue scan and the scheduling share one monitor, so two concurrent callers in
     * this center cannot both pass the duplicate check.
     */
    public void downloadPlugin(PluginEntry pluginEntry) {
        checkPermission(STORE);
        DownloadPluginTask task =
                new DownloadPluginTask(this, pluginEntry.getUrl(), pluginEntry.getName(), pluginEntry.getVersion(),
                        pluginEntry.getSha1(), pluginEntry.getSha256(), pluginEntry.getSha512());
        synchronized (this) {
            for (Queue.Item item : Jenkins.get().getQueue().getItems()) {
                if (item.task instanceof DownloadPluginTask && task.equals(item.task)) {
                    return;
                }
            }
            Jenkins.get().getQueue().schedule(task, 0);
        }
    }

    /**
     * Same queuing as the entry-based overload, but the task carries only an SHA-1 checksum.
     */
    @Deprecated
    public void downloadPlugin(String urlString, String plugin, String version, String sha1) {
        checkPermission(STORE);
        DownloadPluginTask task =
                new DownloadPluginTask(this, urlString, plugin, version, sha1);
        synchronized (this) {
            for (Queue.Item item : Jenkins.get().getQueue().getItems()) {
                if (item.task instanceof DownloadPluginTask && task.equals(item.task)) {
                    return;
                }
            }
            Jenkins.get().getQueue().schedule(task, 0);
        }
    }

    /**
     * Passes null for the SHA-256 and SHA-512 values, so only SHA-1 can be verified.
     */
    @Deprecated
    public void _downloadPlugin(String urlString, String sha1) throws IOException, ServletException, InterruptedException {
        _downloadPlugin(urlString, sha1, null, null);
    }

    /**
     * Fetches an archive over HTTP with retries, or copies it from another update center for a
     * "local:" URL. It then parses and validates the archive and checks the strongest checksum the
     * caller supplied. On success it stores the file under plugins/<name>/<version>/ and registers
     * it. Interrupts and I/O errors propagate unchanged, and any other exception is wrapped in
     * ServletException. Temp files are always removed.
     */
    public void _downloadPlugin(String urlString, String sha1, String sha256, String sha512)
            throws IOException, ServletException, InterruptedException {
        File tempFile = null;
        try {
            tempFile = File.createTempFile("upload", ".hpi", getRootDir());
            // The prefix test is case-insensitive, so "LOCAL:" also takes the copy path.
            if (!urlString.toLowerCase().startsWith("local:")) {
                IOException fault = null;
                // fault keeps the last exception seen and is cleared only by a successful attempt.
                // A status other than 200 neither records a fault nor ends the loop, so it simply
                // uses up one attempt.
                int retryCount = DOWNLOAD_MAX_RETRY_COUNT;
                while (retryCount > 0) {
                    try {

                        // A per-call client derived from the shared one applies the download
                        // timeout to the whole call. The default of 15 minutes gives 900000 ms.
                        OkHttpClient client = JenkinsOkHttpClient.newClientBuilder(SharedOkHttpClient.getClient())
                                .callTimeout(getDownloadTimeoutMS(), TimeUnit.MILLISECONDS).build();
                        Request request = new Request.Builder().get().url(urlString).build();
                        OkHttpFuture<Response> futureResponse = new OkHttpFuture<>(client.newCall(request),
                                OkHttpFuture.GET_RESPONSE);
                        Response response = null;
                        try {
                            LOGGER.log(Level.FINE, "Update center {0}: Request download from {1}",
                                    new Object[]{getName(), urlString});
                            // The future's wait uses the same limit, so a hung call ends in
                            // TimeoutException rather than blocking forever.
                            response = futureResponse.get(getDownloadTimeoutMS(), TimeUnit.MILLISECONDS);
                            // Only exactly 200 counts as success here, whereas _downloadCore
                            // accepts any 2xx status.
                            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                                LOGGER.log(Level.FINE, "Update center {0}: Start download from {1}",
                                        new Object[]{getName(), urlString});
                                ResponseBody body = response.body();
                                if (body == null) {
                                    throw new IOException("Response body is null");
                                }
                                // REPLACE_EXISTING is needed because createTempFile already made
                                // the file, and it also overwrites a partial earlier attempt.
                                Files.copy(body.byteStream(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                response.close();
                                fault = null;
                                LOGGER.log(Level.INFO, "Update center {0}: Successful download from {1}",
                                        new Object[]{getName(), urlString});
                                break;
                            }
                        } catch (InterruptedException e) {
                            // An interrupt cancels the pending call and leaves the retry loop at
                            // once, because InterruptedException is not an IOException.
                            if (!futureResponse.isDone()) {
                                futureResponse.cancel(true);
                            }
                            throw e;
                        } catch (ExecutionException e) {
                            // An execution failure becomes an IOException, which the outer catch
                            // records as fault before the next attempt.
                            throw new IOException(e);
                        } catch (TimeoutException e) {
                            // A timeout cancels the call and is then handled like any other I/O
                            // failure, so it is retried.
                            if (!futureResponse.isDone()) {
                                futureResponse.cancel(true);
                            }
                            throw new IOException(e);
                        } finally {
                            if (response != null) {
                                response.close();
                            }
                        }

                    } catch (IOException e) {
                        fault = e;
                    }
                    retryCount--;
                }
                // After the last attempt, a recorded failure is rethrown to the task that ran the
                // download.
                if (fault != null) {
                    LOGGER.log(Level.WARNING, "Update center {0}: Failed to download from {1}",
                            new Object[]{getName(), urlString});
                    throw fault;
                }
            } else {
                // Copies from another update center's store instead of the network. Format and
                // path problems raise IllegalArgumentException, which ends as a ServletException.
                copyLocalUpdateCenterFile(urlString, tempFile);
            }

            PluginEntry plugin;
            // An archive that cannot be parsed is logged and dropped without an exception, so the
            // calling task completes normally.
            try {
                plugin = PluginEntry.fromJarFile(tempFile, new PluginsURLFactory());
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.INFO, e, () -> String
                        .format("Update center %s: ignoring %s because: %s", getName(), urlString, e.getMessage()));
                return;
            }
            // A null result means the download is not a plugin archive. Nothing is stored.
            if (plugin == null) {
                LOGGER.log(Level.WARNING, "Update center {1}: Download from {0} is not a valid plugin",
                        new Object[]{urlString, getName()});
                return;
            }
            // Unlike the parse step above, a rejection here is not caught locally and surfaces as
            // a ServletException.
            requireValidMetadata(plugin.getName(), plugin.getVersion());

            // Integrity checking:
            // If sha512 is provided in metadata then use that, otherwise use sha256, otherwise use sha1

            if (sha512 != null) {
                // Only the strongest checksum supplied is compared. A weaker one is ignored even
                // if it is present. The comparison is on the encoded strings, and the log shows
                // both values as hex.
                if (!sha512.equals(plugin.getSha512())) {
                    LOGGER.log(Level.WARNING,
                            "Update center {1}: Download from {0} expected SHA-512 of {2} got SHA-512 of {3}",
                            new Object[]{urlString, getName(), Util.toHexString(base64Decode(sha512)),
                            Util.toHexString(base64Decode(plugin.getSha512()))});
                    // With ignoreDownloadIntegrity set, the mismatch is only logged and the
                    // archive is still stored.
                    if (!ignoreDownloadIntegrity) {
                        return;
                    }
                }
            } else if (sha256 != null) {
                if (!sha256.equals(plugin.getSha256())) {
                    LOGGER.log(Level.WARNING,
                            "Update center {1}: Download from {0} expected SHA-256 of {2} got SHA-256 of {3}",
                            new Object[]{urlString, getName(), Util.toHexString(base64Decode(sha256)),
                            Util.toHexString(base64Decode(plugin.getSha256()))});
                    if (!ignoreDownloadIntegrity) {
                        return;
                    }
                }
            } else if (sha1 != null && !sha1.equals(plugin.getSha1())) {
                LOGGER.log(Level.WARNING,
                        "Update center {1}: Download from {0} expected SHA-1 of {2} got SHA-1 of {3}",
                        new Object[]{urlString, getName(), Util.toHexString(base64Decode(sha1)),
                        Util.toHexString(base64Decode(plugin.getSha1()))});
                // SHA-1 is consulted only when neither SHA-256 nor SHA-512 was supplied, and a
                // null SHA-1 skips verification entirely.
                if (!ignoreDownloadIntegrity) {
                    return;
                }
            }

            String pluginName = plugin.getName();
            String version = plugin.getVersion();
            // Name and version must both be present before they are used to build the destination
            // path.
            if (StringUtils.isEmpty(pluginName) || StringUtils.isEmpty(version)) {
                LOGGER.log(Level.WARNING,
                        "Update center {1}: Download from {0} is not a valid plugin. Missing plugin name and/or plugin " +
                                "version. Extracted name: \"{2}\", version: \"{3}\"",
                        new Object[]{urlString, getName(), pluginName, version});
                return;
            }

            // Same layout as uploads. An existing archive of the same name and version is
            // overwritten.
            File destDir = new File(new File(getPluginsDir(), pluginName), version);
            if (!destDir.isDirectory() && !destDir.mkdirs()) {
                throw new IOException("Could not create directory " + destDir + " to store plugin upload");
            }
            File destFile = new File(destDir, pluginName + ".hpi");
            FileUtils.copyFile(tempFile, destFile);

            // The sidecars receive the checksums passed in by the caller, not values computed from
            // the file, as uploadPlugin does.
            saveChecksumsFor(destFile, sha1, sha256, sha512, true);
            // updatePluginData also drops this version from pending updates and creates PluginData
            // for a plugin seen for the first time.
            synchronized (this) {
                if (plugins == null) {
                    plugins = new TreeMap<String, SortedMap<VersionNumber, PluginEntry>>();
                }
                addPluginVersion(plugins, plugin);
                LOGGER.log(Level.INFO, "Update center {2}: Uploaded plugin {0} version {1}",
                        new Object[]{pluginName, version, getName()});
                updatePluginData();
            }
        } catch (InterruptedException e) {
            // InterruptedException and IOException are rethrown unchanged so that the generic
            // catch below does not wrap them.
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure, including IllegalArgumentException from validation or copying,
            // reaches the caller as ServletException.
            throw new ServletException(e);
        } finally {
            // isFile() skips the delete when the temp file is already gone, and a failed delete
            // falls back to removal at JVM exit.
            if (tempFile != null && tempFile.isFile() && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }
    }

    /**
     * Resolves "local:<full item name>:<path>" against another update center's root directory and
     * copies the file. For example, "local:team/main:/plugins/foo/1.0/foo.hpi" splits into three
     * parts and copies main's plugins/foo/1.0/foo.hpi. A colon anywhere in the name or path gives
     * more than three parts and is rejected.
     */
    private static void copyLocalUpdateCenterFile(String localUrlString, File destinationFile) throws IOException {
        // local:<update center full name>:<path inside the update center>
        String[] parts = localUrlString.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Unexpected local URL format: " + localUrlString);
        }
        // The middle part is looked up as a full item name and must resolve to an UpdateCenter.
        // Any other item, or none, is rejected.
        Item item = Jenkins.get().getItemByFullName(parts[1]);
        if (!(item instanceof UpdateCenter)) {
            throw new IllegalArgumentException("Not an update center: " + parts[1] + " in URL: " + localUrlString);
        }
        String localPath = parts[2];
        // Any ".." is refused before the path is matched, so the copy cannot climb out of the
        // source center's root.
        if (localPath.contains("..")) {
            throw new IllegalArgumentException("Not a valid file path: " + localPath + " in URL: " + localUrlString);
        }
        // Matching is on the whole path, with no separators inside a segment.
        // "/core/2.1/jenkins.war" matches, "/core/2.1/x/jenkins.war" does not.
        Matcher coreMatcher = Pattern.compile("/core/([^/\\\\]+)/jenkins[.]war").matcher(localPath);
        // The back-reference \1 makes the file name equal the plugin directory name, so
        // "/plugins/foo/1.0/foo.hpi" matches and "/plugins/foo/1.0/bar.hpi" does not.
        Matcher pluginMatcher = Pattern.compile("/plugins/([^/\\\\]+)/([^/\\\\]+)/\\1[.]hpi").matcher(localPath);
        if (!coreMatcher.matches() && !pluginMatcher.matches()) {
            throw new IllegalArgumentException("Failed to parse path: " + localPath + " in URL: " + localUrlString);
        }
        final File srcFile = new File(item.getRootDir(), localPath);
        LOGGER.log(Level.FINE, () -> "Resolved " + localUrlString + " to " + srcFile + " for copying to "
                + destinationFile);
        FileUtils.copyFile(srcFile, destinationFile);
    }

    /**
     * Root of the plugins/<name>/<version>/<name>.hpi layout that init scans and that uploads and
     * downloads write.
     */
    public File getPluginsDir() {
        return new File(getRootDir(), "plugins");
    }

    /**
     * Core counterpart of doUploadPlugin. A rejected upload returns the user to the upload-core
     * page.
     */
    @RequirePOST
    public HttpResponse doUploadCore(StaplerRequest req) throws IOException, ServletException {
        checkPermission(UPLOAD);
        FileItem fileItem = req.getFileItem("name");
        try {
            return (uploadCore(fileItem.getInputStream()) == null
                    ? new HttpRedirect("upload-core")
                    : new HttpRedirect(".")
            );
        } finally {
            fileItem.delete();
        }
    }

    /**
     * Spools the stream to a temp .war, reads its core metadata and stores it at
     * core/<version>/jenkins.war. It then adds the version to the stored core map. Missing
     * metadata or version returns null. Unlike uploadPlugin, an IllegalArgumentException from
     * validation is not caught here and reaches the caller. Pending core updates are left
     * unchanged.
     */
    @CheckForNull
    public CoreEntry uploadCore(@NonNull InputStream stream) throws IOException {
        File tempFile = null;
        try {
            tempFile = File.createTempFile("upload", ".war", getRootDir());
            OutputStream os = new FileOutputStream(tempFile);
            try {
                IOUtils.copy(stream, os);
            } finally {
                IOUtils.closeQuietly(os);
            }
            CoreEntry core = CoreEntry.fromWarFile(tempFile, new CoreURLFactory());
            if (core == null) {
                return null;
            }
            String version = core.getVersion();
            if (StringUtils.isEmpty(version)) {
                return null;
            }
            // "unused" passes the name pattern, so only the version is validated, and that happens
            // before it becomes a directory name.
            requireValidMetadata("unused", core.getVersion());
            File destDir = new File(getCoreDir(), version);
            if (!destDir.isDirectory() && !destDir.mkdirs()) {
                throw new IOException("Could not create directory " + destDir + " to store core upload");
            }
            File destFile = new File(destDir, "jenkins.war");
            FileUtils.copyFile(tempFile, destFile);
            saveChecksumsFor(destFile, core.getSha1(), core.getSha256(), core.getSha512(),
                    true);
            synchronized (this) {
                SortedMap<VersionNumber, CoreEntry> cores = coreData.getVersions();
                // When no core map exists yet, a new one is created and handed to coreData below.
                if (cores == null) {
                    cores = new TreeMap<VersionNumber, CoreEntry>();
                }
                VersionNumber versionNumber = core.getVersionNumber();
                if (versionNumber != null) {
                    cores.put(versionNumber, core);
                    LOGGER.log(Level.INFO, "Update center {0}: Uploaded distribution version {1}",
                            new Object[]{getName(), version});
                }
                coreData.setVersions(cores);
            }
            return core;
        } finally {
            IOUtils.closeQuietly(stream);
            if (tempFile != null && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }

    }

    /**
     * Removes one stored core version, deleting its jenkins.war and the whole version directory.
     * It then rebuilds pending core updates from the sources. Returns false when the file is
     * missing or the version is not stored. This method does not call save().
     */
    public synchronized boolean deleteCore(String version) {
        File target = new File(new File(getCoreDir(), version), "jenkins.war");
        SortedMap<VersionNumber, CoreEntry> versions = coreData.getVersions();
        // The version string is parsed so that its VersionNumber matches the stored map keys. Both
        // the file and the map entry must exist.
        if (target.isFile() && versions != null && versions.remove(new VersionNumber(version)) != null) {
            if (!target.delete()) {
                target.deleteOnExit();
            }
            try {
                Util.deleteRecursive(target.getParentFile());
            } catch (IOException e) {
                // ignore
            }

            // Like reloadSources, each source offers at most one core, and the first source wins
            // for a duplicate version.
            SortedMap<VersionNumber, CoreEntry> coreUpdates = new TreeMap<VersionNumber, CoreEntry>();

            for (UpdateSource updateSource : getSources()) {
                try {
                    // This assigns the field directly, taking the maximum with its current value,
                    // so this rebuild never lowers the recorded timestamp.
                    updatesLastModified = Math.max(updatesLastModified, updateSource.getUpdatesLastModified());
                    UpdatesEntry updatesEntry = updateSource.getUpdates();

                    CoreEntry coreUpdate = updatesEntry.getCore();
                    if (coreUpdate != null) {
                        VersionNumber versionNumber = coreUpdate.getVersionNumber();
                        if (versionNumber != null && !coreUpdates.containsKey(versionNumber)) {
                            coreUpdates.put(versionNumber, coreUpdate);
                        }
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, e.getMessage(), e);
                }
            }

            // We clear out any updates which are now installed in the current update center

            SortedMap<VersionNumber, CoreEntry> coreVersions = getCoreVersions();
            // Versions still stored are removed. A source offering the deleted version makes it a
            // pending update again.
            if (coreVersions != null) {
                coreUpdates.keySet().removeAll(coreVersions.keySet());
            }

            coreData.setUpdates(coreUpdates);

            return true;
        }
        return false;
    }

    /**
     * Delegates to coreData while holding the monitor. The STORE check happens before delegation.
     */
    @RequirePOST
    public synchronized HttpResponse doDownloadCore(StaplerRequest req) throws IOException, ServletException {
        checkPermission(STORE);
        return coreData.doDownload(req);
    }

    /**
     * Queues a core download unless an equal DownloadCoreTask is already waiting. A version of
     * exactly "0" is skipped without queuing anything.
     */
    public void downloadCore(CoreEntry coreEntry) {
        checkPermission(STORE);
        if ("0".equals(coreEntry.getVersion())) {
            return;
        }
        DownloadCoreTask task =
                new DownloadCoreTask(this, coreEntry.getUrl(), coreEntry.getVersion(), coreEntry.getSha1(),
                        coreEntry.getSha256(), coreEntry.getSha512());
        // The queue scan and the scheduling happen under one monitor, as in downloadPlugin.
        synchronized (this) {
            for (Queue.Item item : Jenkins.get().getQueue().getItems()) {
                if (item.task instanceof DownloadCoreTask && task.equals(item.task)) {
                    return;
                }
            }
            Jenkins.get().getQueue().schedule(task, 0);
        }
    }

    /**
     * Only-SHA-1 variant of downloadCore, with the same "0" skip and duplicate check.
     */
    @Deprecated
    public void downloadCore(String urlString, String version, String sha1) {
        checkPermission(STORE);
        if ("0".equals(version)) {
            return;
        }
        DownloadCoreTask task =
                new DownloadCoreTask(this, urlString, version, sha1);
        synchronized (this) {
            for (Queue.Item item : Jenkins.get().getQueue().getItems()) {
                if (item.task instanceof DownloadCoreTask && task.equals(item.task)) {
                    return;
                }
            }
            Jenkins.get().getQueue().schedule(task, 0);
        }
    }

    /**
     * Returns every queued TransferTask in the Jenkins queue, whichever center created it.
     */
    @SuppressWarnings("Convert2Diamond")
    public List<Queue.Item> getQueueItems() {
        List<Queue.Item> result = new ArrayList<Queue.Item>();
        for (Queue.Item item : Jenkins.get().getQueue().getItems()) {
            if (item.task instanceof TransferTask) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Filters all Jenkins computers down to TransferComputer instances.
     */
    @SuppressWarnings("Convert2Diamond")
    public Collection<TransferComputer> getComputers() {
        Collection<TransferComputer> result = new ArrayList<TransferComputer>();
        for (Computer c : Jenkins.get().getComputers()) {
            if (c instanceof TransferComputer) {
                result.add((TransferComputer) c);
            }
        }
        return result;
    }

    /**
     * Passes null for the SHA-256 and SHA-512 values, so verification can only use SHA-1.
     */
    @Deprecated
    public void _downloadCore(String urlString, String sha1)
            throws IOException, ServletException, InterruptedException {
        _downloadCore(urlString, sha1, null, null);
    }

    /**
     * Core counterpart of _downloadPlugin: the same retry loop, local copy and checksum rules. The
     * result is stored at core/<version>/jenkins.war and the version is removed from pending core
     * updates. The version is validated only after the integrity check.
     */
    public void _downloadCore(String urlString, String sha1, String sha256, String sha512)
            throws IOException, ServletException, InterruptedException {
        File tempFile = null;
        try {
            // Only the temp file's prefix and suffix differ from the plugin path; the archive is
            // still parsed as a war.
            tempFile = File.createTempFile("download", ".hpi", getRootDir());

            if (!urlString.toLowerCase().startsWith("local:")) {

                IOException fault = null;
                int retryCount = DOWNLOAD_MAX_RETRY_COUNT;
                while (retryCount > 0) {
                    try {

                        OkHttpClient client = JenkinsOkHttpClient.newClientBuilder(SharedOkHttpClient.getClient())
                                .callTimeout(getDownloadTimeoutMS(), TimeUnit.MILLISECONDS).build();
                        Request request = new Request.Builder().get().url(urlString).build();
                        OkHttpFuture<Response> futureResponse =
                                new OkHttpFuture<>(client.newCall(request), OkHttpFuture.GET_RESPONSE);
                        Response response = null;
                        try {
                            LOGGER.log(Level.FINE, "Update center {0}: Request download from {1}",
                                    new Object[]{getName(), urlString});
                            response = futureResponse.get(getDownloadTimeoutMS(), TimeUnit.MILLISECONDS);
                            // isSuccessful accepts any 2xx status, whereas _downloadPlugin
                            // requires exactly 200.
                            if (response != null && response.isSuccessful()) {
                                LOGGER.log(Level.FINE, "Update center {0}: Start download from {1}",
                                        new Object[]{getName(), urlString});
                                ResponseBody body = response.body();
                                if (body == null) {
                                    throw new IOException("Response body is null");
                                }
                                Files.copy(body.byteStream(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                fault = null;
                                LOGGER.log(Level.INFO, "Update center {0}: Successful download from {1}",
                                        new Object[]{getName(), urlString});
                                break;
                            }
                        } catch (InterruptedException e) {
                            if (!futureResponse.isDone()) {
                                futureResponse.cancel(true);
                            }
                            throw e;
                        } catch (ExecutionException e) {
                            throw new IOException(e);
                        } catch (TimeoutException e) {
                            if (!futureResponse.isDone()) {
                                futureResponse.cancel(true);
                            }
                            throw new IOException(e);
                        } finally {
                            if (response != null) {
                                response.close();
                            }
                        }

                    } catch (IOException e) {
                        fault = e;
                    }
                    retryCount--;
                }
                if (fault != null) {
                    LOGGER.log(Level.WARNING, "Update center {0}: Failed to download from {1}",
                            new Object[]{getName(), urlString});
                    throw fault;
                }
            } else {
                copyLocalUpdateCenterFile(urlString, tempFile);
            }

            // A download that does not contain core metadata is logged and dropped without an
            // exception.
            CoreEntry core = CoreEntry.fromWarFile(tempFile, new CoreURLFactory());
            if (core == null) {
                LOGGER.log(Level.WARNING, "Update center {1}: Download from {0} is not a valid core",
                        new Object[]{urlString, getName()});
                return;
            }

            // Integrity checking:
            // If sha512 is provided in metadata then use that, otherwise use sha256, otherwise use sha1

            if (sha512 != null) {
                // Same order as for plugins: SHA-512, then SHA-256, then SHA-1.
                // ignoreDownloadIntegrity lets a mismatch through.
                if (!sha512.equals(core.getSha512())) {
                    LOGGER.log(Level.WARNING,
                            "Update center {1}: Download from {0} expected SHA-512 of {2} got SHA-512 of {3}",
                            new Object[]{urlString, getName(), Util.toHexString(base64Decode(sha512)),
                            Util.toHexString(base64Decode(core.getSha512()))});
                    if (!ignoreDownloadIntegrity) {
                        return;
                    }
                }
            } else if (sha256 != null) {
                if (!sha256.equals(core.getSha256())) {
                    LOGGER.log(Level.WARNING,
                            "Update center {1}: Download from {0} expected SHA-256 of {2} got SHA-256 of {3}",
                            new Object[]{urlString, getName(), Util.toHexString(base64Decode(sha256)),
                            Util.toHexString(base64Decode(core.getSha256()))});
                    if (!ignoreDownloadIntegrity) {
                        return;
                    }
                }
            } else if (sha1 != null && !sha1.equals(core.getSha1())) {
                LOGGER.log(Level.WARNING,
                        "Update center {1}: Download from {0} expected SHA-1 of {2} got SHA-1 of {3}",
                        new Object[]{urlString, getName(), Util.toHexString(base64Decode(sha1)),
                        Util.toHexString(base64Decode(core.getSha1()))});
                if (!ignoreDownloadIntegrity) {
                    return;
                }
            }

            // An empty version stops the store, because the version names the destination
            // directory.
            String coreVersion = core.getVersion();
            if (StringUtils.isEmpty(coreVersion)) {
                LOGGER.log(Level.WARNING,
                        "Update center {1}: Download from {0} is not a valid core. Missing version. Extracted version: \"{2}\"",
                        new Object[]{urlString, getName(), coreVersion});
                return;
            }
            // An IllegalArgumentException here is wrapped in ServletException by the generic
            // catch.
            requireValidMetadata("unused", coreVersion);
            File destDir = new File(getCoreDir(), coreVersion);
            if (!destDir.isDirectory() && !destDir.mkdirs()) {
                throw new IOException("Could not create directory " + destDir + " to store core upload");
            }
            File destFile = new File(destDir, "jenkins.war");
            FileUtils.copyFile(tempFile, destFile);
            // As for plugins, the caller's expected checksums are written, not values computed
            // from the file.
            saveChecksumsFor(destFile, sha1, sha256, sha512, true);
            synchronized (this) {
                SortedMap<VersionNumber, CoreEntry> cores = coreData.getVersions();
                if (cores == null) {
                    cores = new TreeMap<VersionNumber, CoreEntry>();
                }
                VersionNumber versionNumber = core.getVersionNumber();
                if (versionNumber != null) {
                    cores.put(versionNumber, core);
                    // The new version is removed from pending updates directly, since no full
                    // source reload happens here.
                    SortedMap<VersionNumber, CoreEntry> coreUpdates = coreData.getUpdates();
                    if (coreUpdates != null) {
                        coreUpdates.remove(versionNumber);
                    }
                    LOGGER.log(Level.INFO, "Update center {0}: Uploaded distribution version {1}",
                            new Object[]{getName(), coreVersion});
                }
                coreData.setVersions(cores);
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            if (tempFile != null && tempFile.isFile() && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }
    }

    /**
     * Converts the clamped minutes to milliseconds. The default 15 gives 900000.
     */
    public long getDownloadTimeoutMS() {
        return TimeUnit.MINUTES.toMillis(getDownloadTimeout());
    }

    /**
     * Zero means unset and yields the default of 15 minutes. Other values are clamped to between 1
     * and 60, so -5 becomes 1 and 90 becomes 60.
     */
    public long getDownloadTimeout() {
        // 0 means unset, use the default of 15 minutes
        if (downloadTimeout == 0) {
            return 15L;
        }
        return Math.max(
                1,              // minimum 1 minute
                Math.min(
                        TimeUnit.HOURS.toMinutes(1),   // maximum 1 hour
                        downloadTimeout
                )
        );
    }

    /**
     * Applies the same mapping as the getter before storing, so a value persisted by this setter
     * is already within 1 to 60 minutes.
     */
    public void setDownloadTimeout(long downloadTimeout) {
        // 0 means unset, use the default of 15 minutes
        if (downloadTimeout == 0) {
            this.downloadTimeout = 15L;
            return;
        }
        this.downloadTimeout = Math.max(
                1,              // minimum 1 minute
                Math.min(
                        TimeUnit.HOURS.toMinutes(1),   // maximum 1 hour
                        downloadTimeout
                )
        );
    }

    /**
     * Root of the core/<version>/jenkins.war layout. Any .war below it is scanned by init and
     * counted by getDiskUsage.
     */
    public File getCoreDir() {
        return new File(getRootDir(), "core");
    }

    /**
     * Without a configured Jenkins root URL this returns the item's relative URL. Otherwise
     * exactly one slash joins the root URL and the item URL.
     */
    public String getFullUrl() {
        String rootUrl = Jenkins.get().getRootUrl();
        if (rootUrl == null) {
            return getUrl();
        }
        if (!rootUrl.endsWith("/")) {
            return rootUrl + "/" + getUrl();
        } else {
            return rootUrl + getUrl();
        }
    }

    /**
     * Returns the unprotected key from the URL for the update center.
     *
     * @return the unprotected key from the URL for the update center.
     */
    public String getUnprotectedKey() {
        // The digest input is the parent URL plus this item's short URL, so the key changes when
        // the item is renamed or moved.
        return Util.getDigestOf(getParent().getUrl() + getShortUrl());
    }

    /**
     * Delegates to coreData while holding the monitor.
     */
    @RequirePOST
    public synchronized HttpResponse doPromoteCore(StaplerRequest req) throws IOException, ServletException {
        return coreData.doPromote(req);
    }

    /**
     * fixEmpty turns an empty version parameter into null before coreData handles the deletion.
     */
    @RequirePOST
    public synchronized HttpResponse doDeleteCore(StaplerRequest req,
            @QueryParameter(required = true, fixEmpty = true) String version) throws IOException, ServletException {
        return coreData.doDelete(req, version);
    }

    /**
     * Reloads from the sources when any source reports a newer timestamp than the last reload.
     * Because this method is synchronized, that reload, including its source I/O, runs while the
     * monitor is held.
     */
    public synchronized CoreData getCoreData() {
        if (sources != null) {
            long updatesLastModified = 0L;
            for (UpdateSource source : sources) {
                updatesLastModified = Math.max(updatesLastModified, source.getUpdatesLastModified());
            }
            // Strictly greater means an unchanged source does not trigger a reload. Long.MIN_VALUE
            // set by doConfigSubmit always does, since the local maximum starts at 0.
            if (updatesLastModified > this.updatesLastModified) {
                reloadSources();
            }
        }
        return coreData;
    }

    /**
     * Promotion state lives entirely in coreData.
     */
    public synchronized boolean isPromotedCore(CoreEntry version) {
        return coreData.isPromoted(version);
    }

    public synchronized SortedMap<VersionNumber, CoreEntry> getCoreVersions() {
        return coreData.getVersions();
    }

    public synchronized SortedMap<VersionNumber, CoreEntry> getCoreUpdates() {
        return coreData.getUpdates();
    }

    /**
     * Always reports a single health entry at 100 with the "no updates pending" message, whatever
     * updates exist.
     */
    @Exported(name = "healthReport")
    @NonNull
    @Override
    public List<HealthReport> getBuildHealthReports() {
        List<HealthReport> reports = new ArrayList<HealthReport>();
        reports.add(new HealthReport(100, Messages._NoUpdatesPending()));
        return reports;
    }

    /**
     * Runs init lazily when no scan has happened yet. It returns a new outer map, but the inner
     * version maps are the same objects the center holds, so callers must not modify them.
     */
    public synchronized SortedMap<String, SortedMap<VersionNumber, PluginEntry>> getPlugins() {
        if (plugins == null) {
            init();
        }
        return plugins == null ? new TreeMap<String, SortedMap<VersionNumber, PluginEntry>>()
                : new TreeMap<String, SortedMap<VersionNumber, PluginEntry>>(plugins);
    }

    /**
     * Applies the same stale-source check as getCoreData, then returns a copy of the list so
     * callers can iterate without the lock.
     */
    public synchronized List<PluginData> getPluginsData() {
        if (sources != null) {
            long updatesLastModified = 0L;
            for (UpdateSource source : sources) {
                updatesLastModified = Math.max(updatesLastModified, source.getUpdatesLastModified());
            }
            if (updatesLastModified > this.updatesLastModified) {
                reloadSources();
            }
        }
        return new ArrayList<PluginData>(pluginsData);
    }

    /**
     * Returns a filtered view over the copied list, holding only plugins whose promoted version is
     * not blank.
     */
    public Collection<PluginData> getPluginUpdates() {
        return Collections2.filter(getPluginsData(), new Predicate<PluginData>() {
            @Override
            public boolean apply(PluginData input) {
                return !StringUtils.isBlank(input.getPromotedVersion());
            }
        });
    }

    /**
     * Linear search by exact name, returning null when none matches. The name must not be null.
     */
    public PluginData getPlugin(String name) {
        synchronized (this) {
            for (PluginData pluginData : pluginsData) {
                if (name.equals(pluginData.getName())) {
                    return pluginData;
                }
            }
            return null;
        }
    }

    /**
     * Sums the sizes of every .war under core/ and every .hpi under plugins/. Checksum sidecars
     * and other files are not counted.
     */
    public long getDiskUsage() {
        long size = 0L;
        for (File f : listFiles(getCoreDir(), "war")) {
            size += f.length();
        }
        for (File f : listFiles(getPluginsDir(), "hpi")) {
            size += f.length();
        }
        return size;
    }

    /**
     * Picks the unit from the base-1024 logarithm of the size and rounds to whole units. For
     * example, 1536000 bytes gives exponent 2 and 1536000/1048576 = 1.46, so "1MB". An empty store
     * gives "-".
     */
    public String getDiskUsageStr() {
        final long size = getDiskUsage();
        if (size <= 0) {
            return "-";
        }
        int exponent = (int) Math.floor(Math.log(size) / Math.log(1024));
        double base = Math.pow(1024, exponent);
        String unit;
        switch (exponent) {
            case 0:
                unit = "B";
                break;
            case 1:
                unit = "kB";
                break;
            case 2:
                unit = "MB";
                break;
            case 3:
                unit = "GB";
                break;
            case 4:
                unit = "TB";
                break;
            // Exponents from 5 upward are still shown in MB, with the base reset to match.
            default:
                unit = "MB";
                base = 1024 * 1024;
                break;
        }
        return MessageFormat.format("{0}{1}", Math.round(size / base), unit);
    }

    /**
     * Returns the cached BundleData for one installer class, creating the lazy cache entry on
     * first request. After putIfAbsent the next pass finds the entry, so the loop runs at most
     * twice.
     */
    @SuppressWarnings("Convert2Diamond")
    @StaplerDispatchable
    public synchronized BundleData getTools(String name) {
        while (true) {
            Cache<BundleData> toolsDataCache = toolsData.get(name);
            if (toolsDataCache != null) {
                return toolsDataCache.get();
            }
            toolsData.putIfAbsent(name, Caches.lazy(new GetToolsData(this, name)));
        }
    }

    /**
     * Created on first use and then reused for the lifetime of this instance.
     */
    public synchronized UpdatesStaple getUpdates() {
        if (updatesStaple == null) {
            updatesStaple = new UpdatesStaple(this);
        }
        return updatesStaple;
    }

    /**
     * Read without the lock; the field is volatile.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * A new wrapper is built on each call, unlike getUpdates, which caches its wrapper.
     */
    public InstallersStaple getInstallers() {
        return new InstallersStaple(this);
    }

    public UpdateCenterPluginStaple getInstallerPlugin() {
        return new UpdateCenterPluginStaple(this);
    }

    public ContentStaple getContent() {
        return new ContentStaple(this);
    }

    /**
     * Sanitises the stored id on each read, so even an unsanitised persisted value comes back
     * using only allowed characters.
     */
    public String getId() {
        return fixId(id);
    }

    /**
     * Keeps only ASCII letters, digits, '-' and '_'. Null or an empty result gives "default". For
     * example, "My Center #1" becomes "MyCenter1", and "@@" becomes "default".
     */
    private String fixId(String id) {
        if (id == null) {
            return "default";
        }
        StringBuilder b = new StringBuilder(id.length());
        for (char c : id.toCharArray()) {
            if ('a' <= c && 'z' >= c // ASCII lowercase
                    || 'A' <= c && 'Z' >= c // ASCII uppercase
                    || '0' <= c && '9' >= c // ASCII digits
                    || '-' == c // dash is allowed
                    || '_' == c // underscore is allowed
                    ) {
                b.append(c);
            }
        }
        String _id = b.toString();
        if (StringUtils.isBlank(_id)) {
            return "default";
        }
        return _id;
    }

    public boolean isIgnoreDownloadIntegrity() {
        return ignoreDownloadIntegrity;
    }

    public synchronized NewPluginVersionStrategy getNewPluginVersionStrategy() {
        return newPluginVersionStrategy;
    }

    /**
     * Affects only PluginData created after the change. Existing entries keep the strategy they
     * received.
     */
    public synchronized void setNewPluginVersionStrategy(
            NewPluginVersionStrategy newPluginVersionStrategy) {
        this.newPluginVersionStrategy = newPluginVersionStrategy;
    }

    /**
     * Creates the list lazily and returns a read-only view of it. The view still reflects a later
     * setSources only until the field is reassigned.
     */
    @NonNull
    public synchronized List<UpdateSource> getSources() {
        if (this.sources == null) {
            this.sources = new ArrayList<UpdateSource>();
        }
        return Collections.unmodifiableList(sources);
    }

    /**
     * Replaces the list with a copy. Sources present in both lists, compared by equals, keep their
     * container link. New ones are attached to this center, and sources no longer listed are
     * detached with null.
     */
    public synchronized void setSources(@Nullable List<? extends UpdateSource> sources) {
        List<UpdateSource> oldSources = new ArrayList<UpdateSource>(getSources());
        this.sources = new ArrayList<UpdateSource>(
                sources == null ? Collections.<UpdateSource>emptyList() : sources
        );
        for (UpdateSource source : this.sources) {
            // Removing a match from oldSources leaves only the dropped sources for the detach loop
            // below.
            if (oldSources.contains(source)) {
                oldSources.remove(source);
            } else {
                source.setContainer(this);
            }
        }
        // old sources are now disconnected
        for (UpdateSource source : oldSources) {
            source.setContainer(null);
        }
    }

    /**
     * Same lazy creation and read-only view as getSources.
     */
    @NonNull
    public synchronized List<UpdateCenterTrigger> getMaintenanceTriggers() {
        if (maintenanceTriggers == null) {
            this.maintenanceTriggers = new ArrayList<UpdateCenterTrigger>();
        }
        return Collections.unmodifiableList(maintenanceTriggers);
    }

    /**
     * Compares old and new triggers by equals. Triggers present before and after keep running;
     * added ones are started with newInstance=true; removed ones are stopped.
     */
    public synchronized void setMaintenanceTriggers(@Nullable List<UpdateCenterTrigger> maintenanceTriggers) {
        List<UpdateCenterTrigger> oldTriggers = new ArrayList<UpdateCenterTrigger>(getMaintenanceTriggers());
        this.maintenanceTriggers = new ArrayList<UpdateCenterTrigger>(
                maintenanceTriggers == null ? Collections.<UpdateCenterTrigger>emptyList() : maintenanceTriggers
        );
        for (UpdateCenterTrigger trigger : this.maintenanceTriggers) {
            if (oldTriggers.contains(trigger)) {
                oldTriggers.remove(trigger);
            } else {
                trigger.start(this, true);
            }
        }
        for (UpdateCenterTrigger trigger : oldTriggers) {
            trigger.stop();
        }
    }

    /**
     * Writes the default into the field, so later calls return the same NoCertificationProvider
     * instance.
     */
    @NonNull
    public synchronized CertificationProvider getCertificationProvider() {
        if (certificationProvider == null) {
            certificationProvider = new NoCertificationProvider();
        }
        return certificationProvider;
    }

    /**
     * Null is accepted here, and the getter replaces it on the next read.
     */
    public synchronized void setCertificationProvider(@Nullable CertificationProvider certificationProvider) {
        this.certificationProvider = certificationProvider;
    }

    /**
     * Builds the exported plugin list from PluginData in sorted order, leaving out entries whose
     * toEntry() returns null.
     */
    private synchronized List<PluginEntry> buildPlugins() {
        List<PluginEntry> result = new ArrayList<PluginEntry>();
        for (PluginData plugin : pluginsData) {
            PluginEntry e = plugin.toEntry();
            if (e != null) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Falls back to an empty JDKsEntry when the cached bundle is missing or of another type, so
     * callers never get null.
     */
    @NonNull
    public JDKsEntry getJDKInstallers() {
        Bundle jdkEntry = getToolInstallers(JDKInstaller.class.getName());
        return (jdkEntry instanceof JDKsEntry)
                ? JDKsEntry.class.cast(jdkEntry)
                : new JDKsEntry(2, new JDKEntry[]{});
    }

    /**
     * Creates the cache if needed and turns a null evaluation into an empty set. This set always
     * includes the JDK installer as evaluated.
     */
    @NonNull
    public synchronized Set<String> getToolInstallerNames() {
        if (installerClassNames == null) {
            installerClassNames = Caches.lazy(new GetInstallerClassNames(this));
        }
        Set<String> names = installerClassNames.get();
        return names == null ? Collections.<String>emptySet() : names;
    }

    /**
     * An empty ToolsEntry for the class name stands in when the bundle has no data.
     */
    @NonNull
    public Bundle getToolInstallers(String className) {
        Bundle bundle = getTools(className).toEntry();
        return (bundle == null) ? new ToolsEntry(className) : bundle;
    }

    /**
     * Adds actions from the certification provider and from each source, in list order, to the
     * base actions.
     */
    @SuppressWarnings("Convert2Diamond")
    @NonNull
    @Override
    public List<Action> getActions() {
        List<Action> result = super.getActions();
        result.addAll(getCertificationProvider().getActions(this));
        for (UpdateSource source : getSources()) {
            result.addAll(source.getActions(this));
        }
        return result;
    }

    /**
     * Feeds each source's class name, id and URL, in list order, into SHA-1. doConfigSubmit
     * compares the digests taken before and after to detect a change, so reordering sources also
     * counts as a change.
     */
    private byte[] hashSources() {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            for (UpdateSource source : getSources()) {
                md.update(source.getClass().getName().getBytes("UTF-8"));
                md.update(source.getId().getBytes("UTF-8"));
                md.update(Util.fixNull(source.getUrl()).getBytes("UTF-8"));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(
                    "Every implementation of the Java platform is required to support SHA-1", e
            );
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(
                    "Every implementation of the Java platform is required to support UTF-8", e
            );
        }
        return md.digest();
    }

    /**
     * Applies the submitted form in a fixed order: description, id, timeout, integrity flag,
     * sources, triggers, certification provider, properties and strategy. It then saves and
     * handles a rename. A changed source set forces the next read to reload. A JSONException
     * becomes a 400 response containing the form dump and stack trace.
     */
    @RequirePOST
    public synchronized void doConfigSubmit(StaplerRequest req,
            StaplerResponse rsp) throws IOException, ServletException, Descriptor.FormException {
        checkPermission(CONFIGURE);
        try {
            JSONObject json = req.getSubmittedForm();
            setDescription(json.optString("description"));
            // The id is stored already sanitised, so a missing key or one with only disallowed
            // characters becomes "default".
            id = fixId(json.optString("id"));
            // A missing value keeps the current timeout, and the setter then applies the
            // 1-to-60-minute clamp.
            setDownloadTimeout(json.optLong("downloadTimeout", getDownloadTimeout()));
            ignoreDownloadIntegrity = json.optBoolean("ignoreDownloadIntegrity");
            // The hashes taken before and after setSources show whether the configured sources
            // actually changed.
            byte[] originalSources = hashSources();
            setSources(req.bindJSONToList(UpdateSource.class, json.opt("sources")));
            byte[] newSources = hashSources();
            if (!Arrays.equals(originalSources, newSources)) {
                // No long is smaller than MIN_VALUE, and getCoreData starts its comparison at 0,
                // so the next read always reloads from the new sources.
                updatesLastModified = Long.MIN_VALUE;
            }
            setMaintenanceTriggers(req.bindJSONToList(UpdateCenterTrigger.class, json.opt("maintenanceTriggers")));
            CertificationProvider provider = req.bindJSON(CertificationProvider.class,
                    json.optJSONObject("certificationProvider"));
            // A missing provider section becomes NoCertificationProvider rather than null.
            setCertificationProvider(provider == null ? new NoCertificationProvider() : provider);
            configureProperties(req, json.optJSONObject("properties"));
            try {
                // valueOf is case-sensitive. A missing key yields "", which throws and falls back
                // to NONE with a warning.
                setNewPluginVersionStrategy(NewPluginVersionStrategy.valueOf(json.optString("newPluginVersionStrategy")));
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
                setNewPluginVersionStrategy(NewPluginVersionStrategy.NONE);
            }
            // Saving happens before the rename branch, so the other settings persist even when the
            // user is then sent to confirm a rename.
            save();
            String newName = json.optString("name");
            if (newName != null && !newName.equals(name)) {
                // A bad new name throws here, after the rest of the configuration has already been
                // saved.
                Jenkins.checkGoodName(newName);
                // looks like the user rename it
                if (FormApply.isApply(req)) {
                    // With Apply the rename is not performed; the user only sees a warning to use
                    // Save.
                    FormApply.showNotification(
                            Messages.UpdateCenter_Job_you_must_use_the_save_button_if_you_wish(),
                            FormApply.NotificationType.WARNING).generateResponse(req, rsp, null);
                } else {
                    // take the user back to the new name
                    rsp.sendRedirect("rename?newName=" + URLEncoder.encode(newName, "UTF-8"));
                }
            } else {
                // Without a rename the form closes on the item page.
                FormApply.success(".").generateResponse(req, rsp, this);
            }
        } catch (JSONException e) {
            // this shouldn't happen
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("Failed to parse form data. Please report this problem as a bug");
            pw.println("JSON=" + req.getSubmittedForm());
            pw.println();
            e.printStackTrace(pw);
            // The status is set before sendError writes the diagnostic text.
            rsp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            sendError(sw.toString(), req, rsp, true);
        }
    }

    /**
     * Renaming needs both CREATE and DELETE on this item. The redirect is built from the parent
     * URL and the new short URL because getUrl would still resolve through the old ancestor path.
     */
    @RequirePOST
    public void doDoRename(StaplerRequest req, StaplerResponse rsp)
            throws IOException, ServletException {
        checkPermission(CREATE);
        checkPermission(DELETE);

        String newName = req.getParameter("newName");
        Jenkins.checkGoodName(newName);
        renameTo(newName);
        // send to the new job page
        // note we can't use getUrl() because that would pick up old name in the
        // Ancestor.getUrl()
        rsp.sendRedirect2(req.getContextPath() + '/' + getParent().getUrl() + getShortUrl());
    }

    /**
     * Only CONFIGURE is required; the description is replaced as given and the user is sent back
     * to the item page.
     */
    @RequirePOST
    public synchronized void doSubmitDescription(StaplerRequest req,
            StaplerResponse rsp) throws IOException, ServletException {
        checkPermission(CONFIGURE);

        setDescription(req.getParameter("description"));
        rsp.sendRedirect(".");  // go to the top page
    }

    /**
     * getCoreData may reload from the sources first, so the exported entry includes current core
     * updates.
     */
    @SuppressWarnings("Convert2Diamond")
    @NonNull
    public UpdatesEntry getUpdatesEntry() {
        return new UpdatesEntry(getId(), getCoreData().toEntry(), buildPlugins());
    }

    /**
     * Only LocalUpdateSource instances add to this set, and only when their source center resolves
     * to a non-null item.
     */
    @NonNull
    public Set<UpdateCenter> getUpstream() {
        Set<UpdateCenter> result = new HashSet<UpdateCenter>();
        for (UpdateSource source : getSources()) {
            if (source instanceof LocalUpdateSource) {
                UpdateCenter sourceCenter =
                        LocalUpdateSource.class.cast(source).getSourceCenter();
                if (sourceCenter != null) {
                    result.add(sourceCenter);
                }
            }
        }
        return result;
    }

    /**
     * Passing the shared result set into getAllUpstream fills it in place, so centers already
     * visited are not walked again.
     */
    @NonNull
    public Set<UpdateCenter> getTransitiveUpstream() {
        Set<UpdateCenter> result = new HashSet<UpdateCenter>();
        for (UpdateCenter s : getUpstream()) {
            // addAll adds nothing new here, because getAllUpstream returns the same set it was
            // given.
            result.addAll(s.getAllUpstream(result));
        }
        return result;
    }

    @NonNull
    public Set<UpdateCenter> getAllUpstream() {
        return getAllUpstream(new HashSet<UpdateCenter>());
    }

    /**
     * Depth-first walk through LocalUpdateSource links. A center is recursed into only the first
     * time it is added, so cycles end. If the links loop back, this center itself can appear in
     * the result.
     */
    @NonNull
    public Set<UpdateCenter> getAllUpstream(@Nullable Set<UpdateCenter> result) {
        if (result == null) {
            result = new HashSet<UpdateCenter>();
        }
        for (UpdateCenter c : getUpstream()) {
            if (!result.contains(c)) {
                result.add(c);
                c.getAllUpstream(result);
            }
        }
        return result;
    }

    /**
     * Absolute URL of the published update-center.json, keyed by getUnprotectedKey.
     */
    @NonNull
    public String getUpdatesUrl() {
        return Jenkins.get().getRootUrl() + getUpdatesUrlRelativeToContextPath();
    }

    /**
     * For example, "updateCenters/updates/<key>/update-center.json", relative to the Jenkins
     * context path.
     */
    String getUpdatesUrlRelativeToContextPath() {
        return "updateCenters/updates/" + getUnprotectedKey() + "/update-center.json";
    }

    /**
     * Absolute URL of the content endpoint for this center's key.
     */
    @NonNull
    public String getContentUrl() {
        return Jenkins.get().getRootUrl() + "updateCenters/content/" + getUnprotectedKey();
    }

    /**
     * Absolute URL of the plugin endpoint for this center's key, with a trailing slash.
     */
    @NonNull
    public String getPluginUrl() {
        return Jenkins.get().getRootUrl() + "updateCenters/plugin/" + getUnprotectedKey() + "/";
    }

    /**
     * Delegates under the monitor, without the stale-source check that getCoreData performs.
     */
    public synchronized CoreEntry getCoreEntry() {
        return coreData.toEntry();
    }

    /**
     * Registers UpdateCenter as a top-level item type and supplies the descriptor lists and form
     * helpers that its configuration page uses.
     */
    @Extension
    public static class DescriptorImpl extends TopLevelItemDescriptor {
        static {
            // makes sure the permissions are initialized
            CONFIGURE.getId();
            UPLOAD.getId();
            PROMOTE.getId();
        }

        @Override
        public String getDisplayName() {
            return Messages.UpdateCenter();
        }

        /**
         * New items start empty; readResolve is not involved, so the field initialisers give the
         * defaults.
         */
        @Override
        public TopLevelItem newInstance(ItemGroup parent, String name) {
            return new UpdateCenter(parent, name);
        }

        /**
         * Returns all registered UpdateCenterProperty descriptors.
         */
        @SuppressWarnings("Convert2Diamond")
        public DescriptorExtensionList<UpdateCenterProperty<?>, UpdateCenterPropertyDescriptor>
        getPropertyDescriptors() {
            return UpdateCenterProperty.all();
        }

        /**
         * Returns every registered UpdateSource descriptor.
         */
        public DescriptorExtensionList<UpdateSource, UpdateSourceDescriptor>
        getSourceDescriptors() {
            return Jenkins.get().getDescriptorList(UpdateSource.class);
        }

        public DescriptorExtensionList<CertificationProvider, CertificationProviderDescriptor>
        getCertificationProviderDescriptors() {
            return Jenkins.get().getDescriptorList(CertificationProvider.class);
        }

        /**
         * Searches the current request's ancestors from the innermost outward for the nearest
         * UpdateCenter. Outside such a page it returns an empty list. Otherwise it keeps only
         * trigger descriptors whose class is an UpdateCenterTrigger and that report themselves
         * applicable to that center.
         */
        public List<TriggerDescriptor> getMaintenanceTriggersDescriptors() {
            StaplerRequest req = Stapler.getCurrentRequest();

            UpdateCenter container = null;
            List<Ancestor> list = req.getAncestors();
            // Walking backwards picks the innermost UpdateCenter when more than one is in the
            // path.
            for (int i = list.size() - 1; i >= 0; i--) {
                Ancestor anc = list.get(i);
                if (anc.getObject() instanceof UpdateCenter) {
                    container = (UpdateCenter) anc.getObject();
                    break;
                }
            }
            if (container == null) {
                return Collections.emptyList();
            } else {
                List<TriggerDescriptor> result = new ArrayList<TriggerDescriptor>(
                        Jenkins.get().getDescriptorList(Trigger.class)
                );
                Iterator<TriggerDescriptor> i = result.iterator();
                while (i.hasNext()) {
                    TriggerDescriptor d = i.next();
                    // Both conditions must hold. Any other descriptor is removed through the
                    // iterator, so the copy can be edited while it is being walked.
                    if (UpdateCenterTrigger.class.isAssignableFrom(d.clazz) && d.isApplicable(container)) {
                        continue;
                    }
                    i.remove();
                }
                return result;
            }
        }

        /**
         * The option's display text is the lowercased enum name, and the submitted value is the
         * strategy's toString().
         */
        public ListBoxModel doFillNewPluginVersionStrategyItems() {
            List<ListBoxModel.Option> options = new ArrayList<ListBoxModel.Option>();
            for (NewPluginVersionStrategy strategy : NewPluginVersionStrategy.values()) {
                options.add(new ListBoxModel.Option(strategy.name().toLowerCase(), strategy.toString()));
            }
            return new ListBoxModel(options);
        }

        /**
         * A blank id is accepted because getId turns it into "default".
         */
        public FormValidation doCheckId(@QueryParameter String value) {
            if (StringUtils.isBlank(value)) {
                return FormValidation.ok();
            }
            // This is the same character set getId keeps, so an id that passes here is stored
            // unchanged.
            if (Pattern.compile("^[a-zA-Z0-9_-]+$").matcher(value).matches()) {
                return FormValidation.ok();
            }
            return FormValidation.error(Messages.UpdateCenter_invalidUpdateCenterId(value));
        }

        @Override
        public String getCategoryId() {
            return "standalone-projects";
        }

        @NonNull
        @Override
        public String getDescription() {
            return Messages.UpdateCenter_Description();
        }

        /**
         * @return icon file name pattern
         */
        @Override
        public String getIconFilePathPattern() {
            return "plugin/cloudbees-update-center-plugin/images/:size/system-software-update.png";
        }

        /**
         * @return icon classname
         */
        @Override
        public String getIconClassName() {
            return "symbol-sync plugin-cloudbees-update-center-plugin";
        }
    }

    /**
     * Rejects null with IllegalStateException. Text that is not valid Base64 makes the decoder
     * throw IllegalArgumentException.
     */
    private byte[] base64Decode(String encoded) {
        if (encoded == null) {
            throw new IllegalStateException("base64 decoded is null");
        }
        return Base64.getDecoder().decode(encoded);
    }

    /**
     * Merges installer class names from every source into a sorted set. A source that fails is
     * logged and skipped, and the JDK installer name is added last, so the result is never empty.
     */
    private static class GetInstallerClassNames extends Function<Set<String>> {
        /**
         * Our {@link UpdateCenter}.
         */
        private final UpdateCenter updateCenter;

        /**
         * Constructor.
         *
         * @param updateCenter Our {@link UpdateCenter}.
         */
        public GetInstallerClassNames(UpdateCenter updateCenter) {
            this.updateCenter = updateCenter;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Set<String> evaluate() {
            // use the natural ordering
            Set<String> installerClassNames = new TreeSet<String>();
            // getSources is synchronized, so evaluating this cache takes the center's monitor.
            for (UpdateSource updateSource : updateCenter.getSources()) {
                try {
                    installerClassNames.addAll(updateSource.getToolInstallerNames());
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, e.getMessage(), e);
                }
            }
            // the JDK installer is always included
            installerClassNames.add(JDKInstaller.class.getName());
            return installerClassNames;
        }
    }

    /**
     * Creates the BundleData for one installer class: JDKData for the JDK installer name,
     * ToolsData for any other name. Each gets the center as its owner.
     */
    private static class GetToolsData extends Function<BundleData> {
        /**
         * Tool name.
         */
        private final String name;
        /**
         * Our{@link UpdateCenter}.
         */
        private final UpdateCenter updateCenter;

        /**
         * Constructor.
         *
         * @param updateCenter Our{@link UpdateCenter}.
         * @param name         tool name.
         */
        public GetToolsData(UpdateCenter updateCenter, String name) {
            this.name = name;
            this.updateCenter = updateCenter;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BundleData evaluate() {
            BundleData bundleData = JDKInstaller.class.getName().equals(name)
                    ? new JDKData()
                    : new ToolsData(name);
            bundleData.setOwner(updateCenter);
            return bundleData;
        }
    }

    /**
     * Builds the relative URL of a stored core. The name is ignored, and version "2.1" gives
     * "core/2.1/jenkins.war", which mirrors the core directory layout.
     */
    private static class CoreURLFactory implements URLFactory {
        /**
         * {@inheritDoc}
         */
        public String makeUrl(String name, String version) {
            return "core/" + Util.rawEncode(version) + "/jenkins.war";
        }
    }

    /**
     * Builds the relative URL of a stored plugin, mirroring the on-disk layout. For example, foo
     * 1.0 gives "plugins/foo/1.0/foo.hpi". Characters allowed in versions, such as spaces, are
     * percent-encoded.
     */
    private static class PluginsURLFactory implements URLFactory {
        /**
         * {@inheritDoc}
         */
        public String makeUrl(String name, String version) {
            return "plugins/" + Util.rawEncode(name) + "/" +
                    Util.rawEncode(version) + "/" + Util.rawEncode(name) + ".hpi";
        }
    }

    /**
     * Periodic job that calls checkTriggers once for every elapsed minute, starting from when the
     * job was created.
     */
    @Extension
    public static class Cron extends PeriodicWork {
        /**
         * The next minute still to be checked. It starts at construction time and advances by
         * exactly one minute per check.
         */
        private final Calendar cal = new GregorianCalendar();

        /**
         * A one-minute period matches the one-minute step of cal in doRun.
         */
        public long getRecurrencePeriod() {
            return 1 * MIN;
        }

        /**
         * Catches up minute by minute until cal is within one second of now, so delayed runs still
         * check each missed minute. For example, if it starts at t0 and runs at t0+180.5s, it
         * checks t0, t0+60s and t0+120s, then stops with 500 ms left.
         */
        @Override
        protected void doRun() {
            while (new Date().getTime() - cal.getTimeInMillis() > 1000) {
                LOGGER.log(Level.FINE, "cron checking {0,time} {0,date}", cal.getTime());
                try {
                    // A failure in one minute's check is logged and the loop still moves to the
                    // next minute.
                    checkTriggers(cal);
                } catch (Throwable e) {
                    LOGGER.log(Level.WARNING, "Cron thread throw an exception", e);
                    e.printStackTrace();
                }

                cal.add(Calendar.MINUTE, 1);
            }
        }

    }

    /**
     * For every update center anywhere in Jenkins, runs its pending post-init reload first and
     * then checks each maintenance trigger against the given minute. Failures are logged per
     * center and per trigger, so one failure does not stop the others.
     */
    public static void checkTriggers(final Calendar cal) {
        Jenkins jenkins = Jenkins.get();
        // getAllItems also finds centers nested inside folders.
        for (UpdateCenter center : jenkins.getAllItems(UpdateCenter.class)) {
            {
                // The field is read once into a local, so the null test and the run act on the
                // same task.
                Runnable postInitTask = center.postInitTask;
                if (postInitTask != null) {
                    try {
                        postInitTask.run();
                        // Cleared only after success, so a failed reload runs again on the next
                        // minute.
                        center.postInitTask = null;
                    } catch (Throwable t) {
                        LOGGER.log(Level.WARNING, postInitTask.getClass().getName() + ".run() failed for " + center.getName(),
                                t
                        );
                    }
                }
            }
            {
                for (UpdateCenterTrigger t : center.getMaintenanceTriggers()) {
                    LOGGER.fine("cron checking " + center.getName());
                    // A trigger runs only when its schedule matches cal's minute.
                    if (t.check(cal)) {
                        LOGGER.config("cron triggered " + center.getName());
                        try {
                            t.run();
                        } catch (Throwable e) {
                            LOGGER.log(Level.WARNING, t.getClass().getName() + ".run() failed for " + center.getName(), e);
                        }
                    }
                }
            }
        }
    }

}
