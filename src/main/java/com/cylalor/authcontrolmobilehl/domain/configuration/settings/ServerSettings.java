/*
 * Mutable bean describing a server endpoint: host, display name, port, path, protocol and timeout,
 * all kept as strings. DeviceSettings and ProfileSettings each hold one of these by reference. No
 * value is parsed or checked, so port and timeout must be converted by the caller.
 */
package com.cylalor.authcontrolmobilehl.domain.configuration.settings;

@SuppressWarnings("ALL")
public class ServerSettings {

    private String host;
    private String name;
    private String port;
    private String path;
    private String protocol;
    private String timeout;

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public String getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public void setTimeout(final String time) {
        this.timeout = time;
    }

}
