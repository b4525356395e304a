// Stand-in for the build server's core (written for this project): something that holds items.
package hudson.model;

import java.io.File;
import java.util.Collection;

public interface ItemGroup<T extends Item> {
    String getFullName();

    String getDisplayName();

    String getUrl();

    String getUrlChildPrefix();

    File getRootDirFor(T child);

    Collection<T> getItems();

    T getItem(String name);
}
