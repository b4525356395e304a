// Stand-in for the build server's core (written for this project): the JDK tool installer; only its class name is used.
package hudson.tools;

public class JDKInstaller {
}
