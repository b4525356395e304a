package com.cloudbees.example;

import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.data.PluginEntry;
import com.cloudbees.plugins.updatecenter.UpdateCenter;
import com.cloudbees.plugins.updatecenter.UpdateCentersAction;
import hudson.ExtensionList;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import jenkins.model.Jenkins;
import jenkins.model.JenkinsLocationConfiguration;
import net.sf.json.JSONObject;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

/**
 * Does the host's part for the update-center part: boots the host on a folder (args[0]), creates a center (or takes
 * the one an earlier run made), uploads the .hpi and .war files given, promotes them, and prints the URL a host reads
 * update-center.json at and the JSON the updateCenters route serves there.
 */
public class UpdateCenterExample {
    public static void main(String[] args) throws Exception {
        Jenkins jenkins = new Jenkins(new File(args[0]));
        try {
            JenkinsLocationConfiguration.get().setUrl("http://localhost:8080/");
            UpdateCenter center = (UpdateCenter) jenkins.getItem("updates");
            if (center == null) {
                center = jenkins.createProject(ExtensionList.lookupSingleton(UpdateCenter.DescriptorImpl.class), "updates");
            }
            for (int i = 1; i < args.length; i++) {
                try (InputStream in = new FileInputStream(args[i])) {
                    if (args[i].endsWith(".war")) {
                        CoreEntry core = center.uploadCore(in);
                        if (core != null) {
                            center.doPromoteCore(answering(StaplerRequest.class, "getParameter", core.getVersion()));
                            continue;
                        }
                    } else {
                        PluginEntry plugin = center.uploadPlugin(in);
                        if (plugin != null) {
                            center.getPlugin(plugin.getName())
                                    .doPromote(answering(StaplerRequest.class, "getParameter", plugin.getVersion()));
                            continue;
                        }
                    }
                }
                System.err.println("Rejected: " + args[i]);
            }
            // What the web layer hands the route for the updates URL, which callers without credentials may read.
            StringWriter json = new StringWriter();
            ExtensionList.lookupSingleton(UpdateCentersAction.class).getUpdates(center.getUnprotectedKey()).doDynamic(
                    answering(StaplerRequest.class, "getRestOfPath", "/update-center.json"),
                    answering(StaplerResponse.class, "getWriter", new PrintWriter(json)));
            System.out.println(center.getUpdatesUrl());
            System.out.println(JSONObject.fromObject(json.toString()).toString(2));
        } finally {
            jenkins.cleanUp();
        }
    }

    /**
     * A request or response whose one method gives the value and whose others do nothing. The promote handlers read
     * only the "version" parameter of the request; the updates staple reads the rest of the path and writes the JSON.
     */
    private static <T> T answering(Class<T> type, String methodName, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, a) -> method.getName().equals(methodName) ? value : null));
    }
}
