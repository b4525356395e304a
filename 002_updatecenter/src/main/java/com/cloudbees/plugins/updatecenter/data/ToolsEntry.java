/*
 * Renders an installer document that names the installer class and carries an empty list, as
 * ToolsData.toEntry produces it.
 */
package com.cloudbees.plugins.updatecenter.data;

import com.cloudbees.jenkins.updates.data.Bundle;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** An installer's document with no installers: {@code {"id":<class name>,"list":[]}}. */
public class ToolsEntry implements Bundle {
    private final String installerClassName;

    public ToolsEntry(String installerClassName) {
        this.installerClassName = installerClassName;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.put("id", installerClassName);
        // A new empty array is made on each call, so edits to one result do not reach another.
        o.put("list", new JSONArray());
        return o;
    }
}
