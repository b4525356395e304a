package com.cloudbees.plugins.updatecenter;

import okhttp3.OkHttpClient;

/** One client for every download, so that connections and threads are pooled. */
public final class SharedOkHttpClient {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private SharedOkHttpClient() {
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }
}
