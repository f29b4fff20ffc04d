/*
 * Mutable bean holding a whole connection profile in one flat object: credentials, a label and
 * nickname, host, port, path, timeout and protocol as strings, and a retry count. Each setter
 * stores its argument as given and each getter returns it, so no field is validated, defaulted or
 * converted, and all stay null until set.
 */
package com.cylalor.authcontrolmobilehl.domain.configuration.settings;

public class ExtendedSettings {

    private String username;
    private String password;
    private String label;
    /**
     * Stored as text, so callers must parse it themselves before using it as a number.
     */
    private String port;
    private String host;
    private String nickname;
    private String path;
    /**
     * Text rather than a number; this class fixes no unit for it.
     */
    private String timeout;
    private String protocol;
    /**
     * Boxed Integer, so it is null when never set, and unboxing that null into an int throws
     * NullPointerException.
     */
    private Integer retries;

    public ExtendedSettings() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getPort() {
        return port;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(final String time) {
        this.timeout = time;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public Integer getRetries() {
        return retries;
    }

    public void setRetries(final Integer retries) {
        this.retries = retries;
    }

}
