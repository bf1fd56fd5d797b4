/*
 * Severity levels passed with each message to Loader.logThis.
 */
package com.github.dordevik.multiplatform.enums;

public enum LogLevel{
    DEBUG,
    ERROR,
    INFO,
    WARN;
}
