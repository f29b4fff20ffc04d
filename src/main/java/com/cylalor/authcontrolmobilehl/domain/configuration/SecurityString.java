package com.cylalor.authcontrolmobilehl.domain.configuration;

import com.google.gson.annotations.SerializedName;

/**
 * One security string; lists of these are stored and read back as JSON.
 */
public class SecurityString {
    // JSON key kept as "a" so stored security strings stay readable
    @SerializedName("a")
    private String value;

    public SecurityString() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
