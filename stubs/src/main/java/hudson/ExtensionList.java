// Stand-in for the build server's core (written for this project): the extensions of one type, as the running instance found them.
package hudson;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import jenkins.model.Jenkins;

public class ExtensionList<T> extends AbstractList<T> {
    private final List<T> list;

    public ExtensionList(List<T> list) {
        this.list = new ArrayList<>(list);
    }

    public static <T> ExtensionList<T> lookup(Class<T> type) {
        return Jenkins.get().getExtensionList(type);
    }

    public static <U> U lookupSingleton(Class<U> type) {
        ExtensionList<U> all = lookup(type);
        if (all.size() != 1) {
            throw new IllegalStateException("Expected one instance of " + type.getName() + " but got " + all.size());
        }
        return all.get(0);
    }

    @Override
    public T get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }
}
