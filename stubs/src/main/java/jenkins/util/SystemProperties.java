// Stand-in for the build server's core (written for this project): reads system properties.
package jenkins.util;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static String getString(String key, String def) {
        return System.getProperty(key, def);
    }
}
