// Stand-in for the build server's core (written for this project): a user error (bad name, name taken ...).
package hudson.model;

public class Failure extends RuntimeException {
    public Failure(String message) {
        super(message);
    }
}
