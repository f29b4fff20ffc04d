package com.cylalor.authcontrolmobilehl.common.info;

/**
 * Fixed text about this build.
 */
public class BuildInfo {

    private static final String COPYRIGHT = "Cylalor 2021";

    /**
     * Get the copyright holder and year, appended to the copyright line of the info screens.
     * @return the copyright holder and year as plain text
     */
    public static String getCopyright() {
        // Returns the same constant on every call.
        return COPYRIGHT;
    }
}
