/*
 * Lets a caller receive a request's outcome through one of two calls, success or failure.
 */
package com.garvotor.insdk.interfaces;

import org.json.JSONObject;

/**
 * Request outcome listener: onLoad receives the JSON answer, onError receives an error message.
 */
public interface HttpCallback {

    void onLoad(JSONObject data);

    void onError(String errorMessage);
}
