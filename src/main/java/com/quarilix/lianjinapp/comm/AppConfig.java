package com.quarilix.lianjinapp.comm;

public class AppConfig {
    public static String platformType = "3";
}
