package org.jalrivan.geoapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
