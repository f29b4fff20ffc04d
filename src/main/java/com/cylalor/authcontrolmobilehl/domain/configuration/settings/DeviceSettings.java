/*
 * Mutable bean grouping one device's connection values: host, port, user name, password and
 * nickname as strings, plus a nested ServerSettings. Each setter stores its argument and each
 * getter returns it unchanged, so every field is null until set and the ServerSettings object is
 * shared with whoever passed it in, not copied.
 */
package com.cylalor.authcontrolmobilehl.domain.configuration.settings;

@SuppressWarnings("ALL")
public class DeviceSettings {

    private String host;
    /**
     * Kept as text; nothing here checks that it parses as a number.
     */
    private String port;
    private ServerSettings server;
    private String username;
    private String password;
    private String nickname;

    public String getHost() {
        return host;
    }

    public ServerSettings getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getNickname() {
        return nickname;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setServer(final ServerSettings server) {
        this.server = server;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String username) {
        this.password = username;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

}
