package com.quavotec.Altimeter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
