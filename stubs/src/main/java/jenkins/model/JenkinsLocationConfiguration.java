// Stand-in for the build server's core (written for this project): the root URL setting of the running instance.
package jenkins.model;

public class JenkinsLocationConfiguration {
    private volatile String url;

    JenkinsLocationConfiguration() {
    }

    /** The running instance's setting, or null when none runs. */
    public static JenkinsLocationConfiguration get() {
        Jenkins j = Jenkins.getInstanceOrNull();
        return j == null ? null : j.location;
    }

    public String getUrl() {
        return url;
    }

    /** Kept ending in "/", as the host keeps it. */
    public void setUrl(String url) {
        this.url = url == null || url.endsWith("/") ? url : url + "/";
    }
}
