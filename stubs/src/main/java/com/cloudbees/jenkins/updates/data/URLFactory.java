// Working replacement of the update-center data library (written for this project): makes the URL of a stored file.
package com.cloudbees.jenkins.updates.data;

public interface URLFactory {
    String makeUrl(String name, String version);
}
