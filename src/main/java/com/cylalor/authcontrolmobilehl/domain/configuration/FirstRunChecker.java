/*
 * Decides whether the device appears rooted by testing, in turn, the build tags, a list of fixed
 * file paths for an su binary, and a list of package names. Each public check runs the same full
 * test afresh on every call, with nothing cached, and answers true on the first sign found.
 */
package com.cylalor.authcontrolmobilehl.domain.configuration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Root check run before the configuration is loaded, saved or provisioned. Every check answers
 * true when the device appears to be rooted, and the caller then resets the configuration.
 */
public class FirstRunChecker {

    /**
     * Each path is tested with File.exists. One existing file is enough.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su"
    };

    /**
     * Looked up by name through PackageManager. An installed package with any of these names
     * counts.
     */
    private static final String[] ROOT_PACKAGES = {
            "com.noshufou.android.su",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.topjohnwu.magisk"
    };

    private final Context context;

    public FirstRunChecker(Context context) {
        this.context = context;
    }

    /** Checked by ProvisioningManager.initialize. */
    public boolean isRootedOnLaunch() {
        return isDeviceRooted();
    }

    /** Checked by ProvisioningManager.initializeStrict. */
    public boolean isRootedStrict() {
        return isDeviceRooted();
    }

    /** Checked before a manual server configuration is stored. */
    public boolean isManualBlocked() {
        return isDeviceRooted();
    }

    /** Checked before the identity is verified against the server. */
    public boolean isReprovisionNeeded() {
        return isDeviceRooted();
    }

    /** Checked before provisioning from the server. */
    public boolean isProvisionBlocked() {
        return isDeviceRooted();
    }

    /** Checked before a new configuration is inserted. */
    public boolean isSaveBlocked() {
        return isDeviceRooted();
    }

    /** Checked by the OTC screen before the codes are shown. */
    public boolean isFirstRun() {
        return isDeviceRooted();
    }

    /**
     * A device counts as rooted when it runs a test-keys build, when an su binary or Superuser.apk
     * lies at one of the usual paths, or when a known root manager is installed.
     */
    private boolean isDeviceRooted() {
        // Build.TAGS may be null, so it is checked before contains.
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // Throws NameNotFoundException when the package is absent. Returning normally
                // means the package is installed.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        // Reached only when the tags, every path and every package show nothing.
        return false;
    }
}
