// Stand-in for the build server's core (written for this project): a health score with a description.
package hudson.model;

import org.jvnet.localizer.Localizable;

public class HealthReport {
    private final int score;
    private final Localizable description;

    public HealthReport(int score, Localizable description) {
        this.score = score;
        this.description = description;
    }

    public int getScore() {
        return score;
    }

    public String getDescription() {
        return description == null ? "" : description.toString();
    }
}
