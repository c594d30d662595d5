package de.obdelix.sportii.lite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
