/*
 * Holds static defaults for the platform type and server base URL.
 */
package com.quarilix.lianjinapp.comm;

public class AppConfig {
    public static String platformType = "3";
    public static String baseUrl = "http://127.0.0.1:8080/";
}
