package com.mivilin.ignitioneu.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
