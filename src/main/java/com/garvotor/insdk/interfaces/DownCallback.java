/*
 * Two-method callback interface: one method takes a file path string, the other an error-code
 * string.
 */
package com.garvotor.insdk.interfaces;

public interface DownCallback {

    void onLoad(String filePath);

    void onError(String errCode);
}
