/*
 * Answers tool-installer JSON under a center. An empty path lists the installer class names, a
 * known name with or without ".json" gives that installer's document, and any other name gets 404.
 */
package com.cloudbees.plugins.updatecenter;

import java.io.IOException;
import java.util.Set;
import net.sf.json.JSONArray;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

/** Serves the tool-installer class names at its root and each installer's document at {@code <class name>.json}. */
public class InstallersStaple {
    private final UpdateCenter center;

    public InstallersStaple(UpdateCenter center) {
        this.center = center;
    }

    public void doDynamic(StaplerRequest req, StaplerResponse rsp) throws IOException {
        // Strips one leading slash and one trailing ".json", so "/a.B.json" and "a.B" both become
        // "a.B", and "/" becomes empty.
        String name = req.getRestOfPath().replaceFirst("^/", "").replaceFirst("\\.json$", "");
        Set<String> names = center.getToolInstallerNames();
        Object json;
        // The empty name asks for the full list of installer names.
        if (name.isEmpty()) {
            json = JSONArray.fromObject(names);
        } else if (names.contains(name)) {
            // Only names reported by the center are looked up, so an unknown name never reaches
            // getToolInstallers.
            json = center.getToolInstallers(name).toJSON();
        } else {
            rsp.sendError(StaplerResponse.SC_NOT_FOUND);
            return;
        }
        // Both answers are written as UTF-8 JSON text.
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.getWriter().print(json);
    }
}
