/*
 * Builds the JDK installer document from a version number and the JDK families, each rendered by
 * its own toJSON.
 */
package com.cloudbees.plugins.updatecenter.data;

import com.cloudbees.jenkins.updates.data.Bundle;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** The JDK installer's document: {@code {"version":2,"data":[...]}}. */
public class JDKsEntry implements Bundle {
    private final int version;
    private final JDKEntry[] data;

    public JDKsEntry(int version, JDKEntry[] data) {
        this.version = version;
        // The array is cloned, so later writes to the caller's array do not alter this entry.
        this.data = data.clone();
    }

    @Override
    public JSONObject toJSON() {
        JSONArray a = new JSONArray();
        for (JDKEntry e : data) {
            a.add(e.toJSON());
        }
        JSONObject o = new JSONObject();
        o.put("version", version);
        o.put("data", a);
        return o;
    }
}
