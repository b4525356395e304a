// Stand-in for the build server's core (written for this project): an action the host serves under its URL name at the root, to callers without credentials.
package hudson.model;

import hudson.ExtensionPoint;

public interface UnprotectedRootAction extends Action, ExtensionPoint {
    String getUrlName();
}
