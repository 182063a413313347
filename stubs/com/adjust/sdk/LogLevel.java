/*
 * Stand-in for the Adjust SDK (ad attribution service): its log levels.
 */
package com.adjust.sdk;

/**
 * Only DEBUG here; the real LogLevel has more levels.
 */
public enum LogLevel { DEBUG }
