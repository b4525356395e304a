// Working replacement of the update-center data library (written for this project): the update-center.json model.
package com.cloudbees.jenkins.updates.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.sf.json.JSONObject;

public class UpdatesEntry {
    private final String id;
    private final CoreEntry core;
    private final Map<String, PluginEntry> plugins = new TreeMap<>();

    public UpdatesEntry(String id, CoreEntry core, List<PluginEntry> plugins) {
        this.id = id;
        this.core = core;
        for (PluginEntry p : plugins) {
            this.plugins.put(p.getName(), p);
        }
    }

    public String getId() {
        return id;
    }

    public CoreEntry getCore() {
        return core;
    }

    public Map<String, PluginEntry> getPlugins() {
        return Collections.unmodifiableMap(plugins);
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.put("id", id);
        if (core != null) {
            o.put("core", core.toJSON());
        }
        JSONObject ps = new JSONObject();
        for (Map.Entry<String, PluginEntry> e : plugins.entrySet()) {
            ps.put(e.getKey(), e.getValue().toJSON());
        }
        o.put("plugins", ps);
        return o;
    }
}
