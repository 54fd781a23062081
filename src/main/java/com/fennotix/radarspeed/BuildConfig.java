package com.fennotix.radarspeed;

/**
 * Build constants; VERSION_NAME equals the manifest's versionName.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.0.0";
}
