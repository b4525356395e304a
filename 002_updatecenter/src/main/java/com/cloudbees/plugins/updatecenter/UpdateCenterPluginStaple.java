package com.cloudbees.plugins.updatecenter;

/** The center's {@code installerPlugin} URL; nothing says what it serves, so it only keeps its center. */
public class UpdateCenterPluginStaple {
    final UpdateCenter center;

    public UpdateCenterPluginStaple(UpdateCenter center) {
        this.center = center;
    }
}
