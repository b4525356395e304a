// Stand-in for the build server's core (written for this project): the running instance: finds extensions, keeps items under <root>/jobs, runs periodic work and the queue.
package jenkins.model;

import hudson.DescriptorExtensionList;
import hudson.Extension;
import hudson.ExtensionList;
import hudson.XmlFile;
import hudson.model.AbstractModelObject;
import hudson.model.Computer;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.Failure;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Items;
import hudson.model.PeriodicWork;
import hudson.model.Queue;
import hudson.model.TopLevelItem;
import hudson.model.TopLevelItemDescriptor;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.AuthorizationStrategy;
import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

public class Jenkins extends AbstractModelObject implements ItemGroup<TopLevelItem>, AccessControlled {
    private static final Logger LOGGER = Logger.getLogger(Jenkins.class.getName());
    private static volatile Jenkins instance;
    /** How often the queue runs its waiting tasks by itself, in ms. */
    private static final long QUEUE_PERIOD = 5000;

    private final File root;
    private final List<IndexItem<Extension, Object>> index = new ArrayList<>();
    private final Map<String, TopLevelItem> items = new ConcurrentSkipListMap<>();
    private final Queue queue = new Queue();
    private final Timer timer = new Timer("PeriodicWork", true);
    final JenkinsLocationConfiguration location = new JenkinsLocationConfiguration();
    private volatile AuthorizationStrategy authorizationStrategy = AuthorizationStrategy.UNSECURED;

    /** Becomes the instance, indexes the extensions, loads the items and starts the periodic work and the queue. */
    public Jenkins(File rootDir) {
        this.root = rootDir;
        instance = this;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (IndexItem<Extension, Object> it : Index.load(Extension.class, Object.class, cl != null ? cl : Jenkins.class.getClassLoader())) {
            index.add(it);
        }
        File[] dirs = new File(root, "jobs").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                XmlFile config = new XmlFile(Items.XSTREAM, new File(dir, "config.xml"));
                if (!config.exists()) continue;
                try {
                    TopLevelItem item = (TopLevelItem) config.read();
                    item.onLoad(this, dir.getName());
                    items.put(dir.getName(), item);
                } catch (IOException | RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Failed to load " + dir, e);
                }
            }
        }
        for (PeriodicWork w : getExtensionList(PeriodicWork.class)) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    w.run();
                }
            }, w.getInitialDelay(), w.getRecurrencePeriod());
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                queue.maintain();
            }
        }, QUEUE_PERIOD, QUEUE_PERIOD);
    }

    /** Stops the timer and clears the instance. */
    public void cleanUp() {
        timer.cancel();
        if (instance == this) instance = null;
    }

    public static Jenkins get() {
        Jenkins j = instance;
        if (j == null) throw new IllegalStateException("No instance is running");
        return j;
    }

    /** Null when none runs. */
    @Deprecated
    public static Jenkins getInstance() {
        return instance;
    }

    public static Jenkins getInstanceOrNull() {
        return instance;
    }

    @Override
    public File getRootDirFor(TopLevelItem child) {
        return new File(new File(root, "jobs"), child.getName());
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getUrlChildPrefix() {
        return "job";
    }

    @Override
    public String getFullName() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return "Root";
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends TopLevelItem> T createProject(TopLevelItemDescriptor d, String name) throws IOException {
        checkGoodName(name);
        if (items.containsKey(name)) throw new Failure("An item named '" + name + "' already exists");
        TopLevelItem item = d.newInstance(this, name);
        item.onCreatedFromScratch();
        item.save();
        items.put(name, item);
        return (T) item;
    }

    /** Adds an item made elsewhere (its parent already set) and saves it. */
    public synchronized <T extends TopLevelItem> T putItem(T item) throws IOException {
        items.put(item.getName(), item);
        item.save();
        return item;
    }

    @Override
    public Collection<TopLevelItem> getItems() {
        return new ArrayList<>(items.values());
    }

    @Override
    public TopLevelItem getItem(String name) {
        return name == null ? null : items.get(name);
    }

    /** Walks the path ("a/b") down through item groups. */
    public Item getItemByFullName(String fullName) {
        Object current = this;
        for (String part : fullName.split("/")) {
            if (!(current instanceof ItemGroup)) return null;
            current = ((ItemGroup<?>) current).getItem(part);
        }
        return current instanceof Item ? (Item) current : null;
    }

    public <T extends Item> List<T> getAllItems(Class<T> type) {
        List<T> r = new ArrayList<>();
        collect(this, type, r);
        return r;
    }

    private static <T extends Item> void collect(ItemGroup<?> group, Class<T> type, List<T> r) {
        for (Item i : group.getItems()) {
            if (type.isInstance(i)) r.add(type.cast(i));
            if (i instanceof ItemGroup) collect((ItemGroup<?>) i, type, r);
        }
    }

    public void onDeleted(TopLevelItem item) {
        items.remove(item.getName());
    }

    public void onRenamed(TopLevelItem item, String oldName, String newName) {
        items.remove(oldName);
        items.put(newName, item);
    }

    public AuthorizationStrategy getAuthorizationStrategy() {
        return authorizationStrategy;
    }

    public void setAuthorizationStrategy(AuthorizationStrategy a) {
        this.authorizationStrategy = a;
    }

    @Override
    public ACL getACL() {
        return authorizationStrategy.getRootACL();
    }

    /** The configured root URL ending in "/", or null. */
    public String getRootUrl() {
        return location.getUrl();
    }

    public Queue getQueue() {
        return queue;
    }

    public Computer[] getComputers() {
        return new Computer[0];
    }

    /** The extensions assignable to type; each is made once, on first lookup. */
    public <T> ExtensionList<T> getExtensionList(Class<T> type) {
        List<T> r = new ArrayList<>();
        for (IndexItem<Extension, Object> it : index) {
            try {
                if (it.kind() == ElementType.TYPE && !type.isAssignableFrom((Class<?>) it.element())) continue;
                Object o;
                synchronized (index) {
                    o = it.instance();
                }
                if (type.isInstance(o)) r.add(type.cast(o));
            } catch (Exception | LinkageError e) {
                LOGGER.log(Level.WARNING, "Failed to load extension " + it, e);
            }
        }
        return new ExtensionList<>(r);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Describable<T>, D extends Descriptor<T>> DescriptorExtensionList<T, D> getDescriptorList(Class<T> type) {
        List<D> r = new ArrayList<>();
        for (Descriptor d : getExtensionList(Descriptor.class)) {
            if (d.clazz != null && type.isAssignableFrom(d.clazz)) r.add((D) d);
        }
        return new DescriptorExtensionList<>(r);
    }

    public Descriptor getDescriptor(Class type) {
        for (Descriptor d : getExtensionList(Descriptor.class)) {
            if (d.clazz == type) return d;
        }
        return null;
    }

    public Descriptor getDescriptorOrDie(Class type) {
        Descriptor d = getDescriptor(type);
        if (d == null) throw new IllegalStateException(type + " has no descriptor");
        return d;
    }

    /** Refuses empty names, "." and "..", and names with any of ?*&#47;\%!@#$^&|<>[]:; */
    public static void checkGoodName(String name) throws Failure {
        if (name == null || name.isBlank()) throw new Failure("No name is specified");
        if (name.equals(".") || name.equals("..")) throw new Failure("'" + name + "' is not an allowed name");
        for (char c : name.toCharArray()) {
            if ("?*/\\%!@#$^&|<>[]:;".indexOf(c) >= 0) throw new Failure("'" + c + "' is an unsafe character");
        }
    }
}
