/*
 * Mutable holder for a single address string, stored and returned as given with no validation; the
 * field stays null until setAddress is called.
 */
package com.cylalor.authcontrolmobilehl.domain.configuration.settings;

@SuppressWarnings("ALL")
public class AuthSettings {

    private String address;

    public AuthSettings() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setPort(final String port) {

    }

    public void setUsername(final String username) {

    }

    public void setPassword(final String password) {

    }

}
