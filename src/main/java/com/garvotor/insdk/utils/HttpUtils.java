/*
 * Wraps Apache HttpClient to send GET requests and form POST requests, each through a new
 * DefaultHttpClient, and returns the raw response for the caller to read.
 */
package com.garvotor.insdk.utils;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Blocking HTTP requests. A failed connection throws IOException; any status is returned as it
 * came, for the caller to check.
 */
public class HttpUtils {

    public static HttpResponse get(Context context, String url) throws IOException {
        // Blocks the calling thread until the response arrives.
        return new DefaultHttpClient().execute(new HttpGet(url));
    }

    /**
     * Sends the parameters as a UTF-8 form body.
     */
    public static HttpResponse post(Context context, String url, ArrayList<NameValuePair> params) throws IOException {
        HttpPost post = new HttpPost(url);
        // With null parameters the POST is sent without a body.
        if (params != null) {
            post.setEntity(new UrlEncodedFormEntity(params, Config.CHARSET));
        }
        return new DefaultHttpClient().execute(post);
    }
}
