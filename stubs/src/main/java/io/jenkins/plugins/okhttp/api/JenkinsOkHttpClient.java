// Working replacement of the OkHttp helper library (written for this project): derives a client builder from a base client.
package io.jenkins.plugins.okhttp.api;

import okhttp3.OkHttpClient;

public final class JenkinsOkHttpClient {
    private JenkinsOkHttpClient() {
    }

    public static OkHttpClient.Builder newClientBuilder(OkHttpClient base) {
        return base.newBuilder();
    }
}
