package com.galsario.remote;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
