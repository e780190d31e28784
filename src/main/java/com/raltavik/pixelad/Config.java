/*
 * Holds package-wide settings: the language choices used by Commons.Language, a version string,
 * and a logging hook. LogDebug has an empty body, so every LogDebug call in the package does
 * nothing.
 */
package com.raltavik.pixelad;

public class Config {
    public enum Language {
        TRADITIONAL_CHINESE,
        SIMPIFIED_CHINESE,
        ENGLISH
    }

    public static final String VERSION = "1.7";

    final static boolean DEBUG = false;
    /**
     * @param name used to identify the source of a log message.
     * @param message The message you would like logged.
     */
    final static void LogDebug(String name, String message)
    {
    }
}
