// Stand-in for the build server's core (written for this project): the descriptor that creates top-level items.
package hudson.model;

public abstract class TopLevelItemDescriptor extends Descriptor<TopLevelItem> {
    protected TopLevelItemDescriptor() {
    }

    public abstract TopLevelItem newInstance(ItemGroup parent, String name);

    public String getCategoryId() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getIconFilePathPattern() {
        return null;
    }

    public String getIconClassName() {
        return null;
    }
}
