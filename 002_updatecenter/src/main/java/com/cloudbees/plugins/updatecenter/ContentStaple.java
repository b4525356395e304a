package com.cloudbees.plugins.updatecenter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Pattern;
import javax.servlet.ServletException;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

/**
 * Serves the stored files at the relative URLs the center's URL factories make, and their checksum files:
 * {@code core/<v>/jenkins.war} and {@code plugins/<n>/<v>/<n>.hpi}. Any other path is refused.
 */
public class ContentStaple {
    private static final Pattern LAYOUT = Pattern.compile(
            "/(core/[^/\\\\]+/jenkins\\.war|plugins/([^/\\\\]+)/[^/\\\\]+/\\2\\.hpi)(\\.sha(1|256|512))?");

    private final UpdateCenter center;

    public ContentStaple(UpdateCenter center) {
        this.center = center;
    }

    public void doDynamic(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException {
        String path = req.getRestOfPath();
        File f = new File(center.getRootDir(), path);
        if (path.contains("..") || !LAYOUT.matcher(path).matches() || !f.isFile()) {
            rsp.sendError(StaplerResponse.SC_NOT_FOUND);
            return;
        }
        try (InputStream in = Files.newInputStream(f.toPath())) {
            rsp.serveFile(req, in, f.lastModified(), f.length(), f.getName());
        }
    }
}
