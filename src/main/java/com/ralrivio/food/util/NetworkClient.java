/*
 * Keeps one lazily created OkHttpClient that callers share through getInstance and getHttpClient,
 * so requests reuse its connection pool and threads.
 */
package com.ralrivio.food.util;

import okhttp3.OkHttpClient;

public class NetworkClient {
    private OkHttpClient client;
    private static NetworkClient instance = null;

    public static NetworkClient getInstance()
    {
        if(instance != null)
            return instance;
        instance = new NetworkClient();
        return instance;
    }

    public NetworkClient() {
        client = new OkHttpClient();
    }

    public OkHttpClient getHttpClient() {
        return client;
    }
}
