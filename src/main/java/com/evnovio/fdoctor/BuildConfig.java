package com.evnovio.fdoctor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
