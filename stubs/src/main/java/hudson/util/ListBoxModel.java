// Stand-in for the build server's core (written for this project): the options of a drop-down list.
package hudson.util;

import java.util.ArrayList;
import java.util.Collection;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
    public ListBoxModel(Collection<Option> options) {
        super(options);
    }

    public static final class Option {
        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
