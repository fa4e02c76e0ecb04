package com.cisco.proximity.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
