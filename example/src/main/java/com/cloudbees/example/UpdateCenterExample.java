package com.cloudbees.example;

import com.cloudbees.jenkins.updates.data.CoreEntry;
import com.cloudbees.jenkins.updates.data.PluginEntry;
import com.cloudbees.plugins.updatecenter.UpdateCenter;
import hudson.ExtensionList;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import jenkins.model.Jenkins;
import org.kohsuke.stapler.StaplerRequest;

/**
 * Does the host's part for the update-center part: boots the host on a folder (args[0]), creates a center (or takes
 * the one an earlier run made), uploads the .hpi and .war files given, promotes them and prints update-center.json.
 */
public class UpdateCenterExample {
    public static void main(String[] args) throws Exception {
        Jenkins jenkins = new Jenkins(new File(args[0]));
        try {
            UpdateCenter center = (UpdateCenter) jenkins.getItem("updates");
            if (center == null) {
                center = jenkins.createProject(ExtensionList.lookupSingleton(UpdateCenter.DescriptorImpl.class), "updates");
            }
            for (int i = 1; i < args.length; i++) {
                try (InputStream in = new FileInputStream(args[i])) {
                    if (args[i].endsWith(".war")) {
                        CoreEntry core = center.uploadCore(in);
                        if (core != null) {
                            center.doPromoteCore(version(core.getVersion()));
                            continue;
                        }
                    } else {
                        PluginEntry plugin = center.uploadPlugin(in);
                        if (plugin != null) {
                            center.getPlugin(plugin.getName()).doPromote(version(plugin.getVersion()));
                            continue;
                        }
                    }
                }
                System.err.println("Rejected: " + args[i]);
            }
            System.out.println(center.getUpdatesEntry().toJSON().toString(2));
        } finally {
            jenkins.cleanUp();
        }
    }

    /** The promote handlers read only the "version" parameter of the request. */
    private static StaplerRequest version(String version) {
        return (StaplerRequest) Proxy.newProxyInstance(StaplerRequest.class.getClassLoader(),
                new Class<?>[] {StaplerRequest.class},
                (proxy, method, a) -> method.getName().equals("getParameter") && "version".equals(a[0]) ? version : null);
    }
}
