package com.cloudbees.plugins.updatecenter;

import java.io.IOException;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

/** Serves the published entry of a center as {@code update-center.json}. */
public class UpdatesStaple {
    private final UpdateCenter center;

    public UpdatesStaple(UpdateCenter center) {
        this.center = center;
    }

    public void doDynamic(StaplerRequest req, StaplerResponse rsp) throws IOException {
        if (!"/update-center.json".equals(req.getRestOfPath())) {
            rsp.sendError(StaplerResponse.SC_NOT_FOUND);
            return;
        }
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.setDateHeader("Last-Modified", center.getLastModified());
        rsp.getWriter().print(center.getUpdatesEntry().toJSON());
    }
}
