// Stand-in for the build server's core (written for this project): an executor host; the stand-in has none.
package hudson.model;

public abstract class Computer {
}
