package com.beltanor.peykart;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
