package com.cloudbees.plugins.updatecenter.data;

import net.sf.json.JSONObject;

/** One JDK family of the JDK installer's document, kept as its JSON. */
public class JDKEntry {
    private final JSONObject json;

    public JDKEntry(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSON() {
        return json;
    }
}
