// Stand-in for the build server's core (written for this project): lets extensions replace UI texts such as an item's pronoun.
package hudson.util;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import jenkins.model.Jenkins;

public abstract class AlternativeUiTextProvider implements ExtensionPoint {
    public <T> String getText(Message<T> text, T context) {
        return null;
    }

    /** The first text an extension gives, else def. */
    public static <T> String get(Message<T> text, T context, String def) {
        if (Jenkins.getInstanceOrNull() != null) {
            for (AlternativeUiTextProvider p : ExtensionList.lookup(AlternativeUiTextProvider.class)) {
                String s = p.getText(text, context);
                if (s != null) return s;
            }
        }
        return def;
    }

    public static final class Message<T> {
    }
}
