/*
 * Holds one shared set of push request values for the whole process. getInstance creates it on
 * first use, and callers then read and write its fields through setters and getters with no
 * locking of their own. Every field starts as null.
 */
package com.cylalor.authcontrolmobilehl.domain.configuration.push;

/**
 * Lazily created process-wide singleton that holds a push request's token and secret; both stay null
 * until set.
 */
@SuppressWarnings("ALL")
public class PushRequest {

    /**
     * Created by getInstance and kept for the life of the process.
     */
    private static PushRequest instance = null;

    private String token;
    private String secret;
    /**
     * Written by setHost and setPort and read nowhere in this class.
     */
    private String host;
    private String port;

    private PushRequest() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized PushRequest getInstance() {
        // The null check runs inside the synchronized method, so two threads cannot both create an
        // instance.
        if (instance == null) {
            instance = new PushRequest();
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
