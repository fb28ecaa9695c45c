/*
 * Build version constants; AppUpdater compares VERSION_CODE with manifest codes and shows
 * VERSION_NAME.
 */
package com.zenrotro.phonelink;

final class BuildInfo {
    static final int VERSION_CODE = 14;
    static final String VERSION_NAME = "2.0.10";
}
