package com.crashlytics.android;

/**
 * Stand-in for the crash reporter kit: a plain placeholder that reports nothing.
 */
public class Crashlytics {
}
