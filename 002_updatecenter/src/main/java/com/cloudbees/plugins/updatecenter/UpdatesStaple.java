/*
 * Reached through UpdateCentersAction.getUpdates, it answers only the path /update-center.json and
 * returns 404 for every other path.
 */
package com.cloudbees.plugins.updatecenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.sf.json.JSONObject;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

/**
 * Serves the published entry of a center as {@code update-center.json}, each download URL under the center's content
 * URL so that a host can follow it.
 */
public class UpdatesStaple {
    private final UpdateCenter center;

    public UpdatesStaple(UpdateCenter center) {
        this.center = center;
    }

    public void doDynamic(StaplerRequest req, StaplerResponse rsp) throws IOException {
        // getRestOfPath is the path after this object's URL, so a subpath or the bare URL does not
        // match.
        if (!"/update-center.json".equals(req.getRestOfPath())) {
            rsp.sendError(StaplerResponse.SC_NOT_FOUND);
            return;
        }
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.setDateHeader("Last-Modified", center.getLastModified());
        JSONObject json = center.getUpdatesEntry().toJSON();
        // The plugin entries and the optional core entry are gathered so that one loop rewrites
        // all their URLs in place in json, which is then printed.
        List<Object> entries = new ArrayList<>(json.getJSONObject("plugins").values());
        if (json.has("core")) {
            entries.add(json.get("core"));
        }
        for (Object e : entries) {
            JSONObject entry = (JSONObject) e;
            if (entry.has("url")) {
                // For example, a url p/foo.hpi becomes <content URL>/p/foo.hpi; entries without a
                // url are left unchanged.
                entry.put("url", center.getContentUrl() + "/" + entry.getString("url"));
            }
        }
        rsp.getWriter().print(json);
    }
}
