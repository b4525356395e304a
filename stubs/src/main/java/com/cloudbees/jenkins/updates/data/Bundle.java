// Working replacement of the update-center data library (written for this project): one tool-installer JSON document.
package com.cloudbees.jenkins.updates.data;

import net.sf.json.JSONObject;

public interface Bundle {
    JSONObject toJSON();
}
