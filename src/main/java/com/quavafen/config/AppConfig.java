package com.quavafen.config;

/**
 * Build-time settings of the app.
 */
public class AppConfig {

    /** Distribution channel sent with every request and matched against ad channels. */
    public static final int CHANNEL = 1001;
}
