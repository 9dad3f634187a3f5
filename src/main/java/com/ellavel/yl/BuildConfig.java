package com.ellavel.yl;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
