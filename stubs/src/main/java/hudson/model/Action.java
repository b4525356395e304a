// Stand-in for the build server's core (written for this project): something shown on (and served under) a model object.
package hudson.model;

public interface Action {
}
