// Stand-in for the build server's core (written for this project): the XStream that reads and writes item configurations.
package hudson.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

public final class Items {
    public static final XStream XSTREAM = new XStream();

    static {
        XSTREAM.addPermission(AnyTypePermission.ANY);
    }

    private Items() {
    }
}
