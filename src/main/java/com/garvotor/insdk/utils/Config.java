package com.garvotor.insdk.utils;

/**
 * The {api} token in SERVER_API is a template and must be replaced with an endpoint name before
 * the URL is used.
 */
public class Config {
    public static final String CHARSET = "UTF-8";
    public static final String SERVER_API = "https://openapi.360.cn/qomsdk/{api}.json";

    /**
     * Both stay 0 until Matrix assigns them from the display of the first activity it gets.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
}
