/*
 * Single-method callback through which function results are delivered.
 */
package com.qihoo.gamecenter.sdk.common;

/**
 * Receives the result of an SDK function as a JSON string, or null when there is none.
 */
public interface IDispatcherCallback {

    void onFinished(String data);
}
