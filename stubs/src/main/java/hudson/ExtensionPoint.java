// Stand-in for the build server's core (written for this project): marker for types the host looks up as extensions.
package hudson;

public interface ExtensionPoint {
}
