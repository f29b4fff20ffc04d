/*
 * Mutable bean with the same fields as DeviceSettings: host, port, user name, password and
 * nickname strings plus a nested ServerSettings reference. Setters store and getters return values
 * unchanged, so fields stay null until set and the nested object is shared, not copied.
 */
package com.cylalor.authcontrolmobilehl.domain.configuration.settings;

@SuppressWarnings("ALL")
public class ProfileSettings {

    private String host;
    private String port;
    /**
     * Holds a reference only; changes made through this ServerSettings are seen by every holder of
     * the same object.
     */
    private ServerSettings server;
    private String username;
    private String password;
    private String nickname;

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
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

    public String getNickname() {
        return nickname;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final String port) {
        this.port = port;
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

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

}
