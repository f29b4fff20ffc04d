package com.cylalor.authcontrolmobilehl.domain.configuration.settings;

/**
 * Lazily created process-wide singleton that holds a session token and secret; both stay null
 * until set.
 */
@SuppressWarnings("ALL")
public class SessionSettings {

    private static SessionSettings instance = null;

    private String token;
    private String secret;
    private String host;
    private String port;

    private SessionSettings() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SessionSettings getInstance() {
        if (instance == null) {
            instance = new SessionSettings();
        }

        return instance;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public void setUsername(final String username) {

    }

    public void setPassword(final String password) {

    }

    public void setSecret(final String secret) {
        this.secret = secret;
    }

}
