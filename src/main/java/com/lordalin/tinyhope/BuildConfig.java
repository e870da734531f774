package com.lordalin.tinyhope;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
