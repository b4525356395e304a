// Stand-in for the build server's core (written for this project): an item whose configuration is kept in <root dir>/config.xml.
package hudson.model;

import hudson.Util;
import hudson.XmlFile;
import hudson.model.listeners.ItemListener;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.util.AlternativeUiTextProvider;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import jenkins.model.Jenkins;

public abstract class AbstractItem extends Actionable implements Item, AccessControlled {
    public static final AlternativeUiTextProvider.Message<AbstractItem> PRONOUN = new AlternativeUiTextProvider.Message<>();

    protected transient ItemGroup parent;
    protected transient String name;
    protected volatile String description;

    protected AbstractItem(ItemGroup parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFullName() {
        String p = parent.getFullName();
        return p.isEmpty() ? name : p + "/" + name;
    }

    /**
     * This stub always returns the name, whereas the core returns a display name set on the item,
     * if there is one, before falling back to the name.
     */
    public String getDisplayName() {
        return name;
    }

    public ItemGroup getParent() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public File getRootDir() {
        return parent.getRootDirFor(this);
    }

    public String getShortUrl() {
        return parent.getUrlChildPrefix() + "/" + Util.rawEncode(name) + "/";
    }

    public String getUrl() {
        return parent.getUrl() + getShortUrl();
    }

    /**
     * When no root URL is configured, this stub returns the relative URL, whereas the core throws
     * IllegalStateException.
     */
    public String getAbsoluteUrl() {
        return Util.fixNull(Jenkins.get().getRootUrl()) + getUrl();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws IOException {
        this.description = description;
        save();
    }

    public XmlFile getConfigFile() {
        return new XmlFile(Items.XSTREAM, new File(getRootDir(), "config.xml"));
    }

    @Override
    public synchronized void save() throws IOException {
        getConfigFile().write(this);
    }

    @Override
    public void onLoad(ItemGroup<? extends Item> parent, String name) throws IOException {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public void onCreatedFromScratch() {
    }

    /** Moves the root dir to the new name and saves. */
    protected void renameTo(String newName) throws IOException {
        Jenkins.checkGoodName(newName);
        if (parent.getItem(newName) != null) throw new Failure("An item named '" + newName + "' already exists");
        String oldName = name;
        File oldDir = getRootDir();
        name = newName;
        File newDir = getRootDir();
        if (oldDir.exists()) {
            try {
                Files.createDirectories(newDir.toPath().getParent());
                Files.move(oldDir.toPath(), newDir.toPath());
            } catch (IOException e) {
                name = oldName;
                throw e;
            }
        }
        if (parent instanceof Jenkins) ((Jenkins) parent).onRenamed((TopLevelItem) this, oldName, newName);
        save();
    }

    public void delete() throws IOException, InterruptedException {
        checkPermission(DELETE);
        if (parent instanceof Jenkins) ((Jenkins) parent).onDeleted((TopLevelItem) this);
        Util.deleteRecursive(getRootDir());
        ItemListener.fireOnDeleted(this);
    }

    @Override
    public ACL getACL() {
        return Jenkins.get().getAuthorizationStrategy().getACL(this);
    }

    public String getPronoun() {
        // The core's default pronoun here is Item, not Project.
        return AlternativeUiTextProvider.get(PRONOUN, this, "Project");
    }
}
