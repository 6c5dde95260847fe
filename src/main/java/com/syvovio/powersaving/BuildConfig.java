package com.syvovio.powersaving;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
