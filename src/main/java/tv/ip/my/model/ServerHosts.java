/*
 * Groups the chat server's host and port with the hosts of the accounts and content servers in one
 * mutable holder.
 */
package tv.ip.my.model;

/**
 * The servers the app talks to: the chat server and its port, the accounts server and the content
 * server.
 */
public class ServerHosts {
    private String irmHost;
    private int irmPort;
    private String masHost;
    private String contentHost;

    public ServerHosts(String irmHost, int irmPort, String masHost, String contentHost) {
        this.irmHost = irmHost;
        this.irmPort = irmPort;
        this.masHost = masHost;
        this.contentHost = contentHost;
    }

    /**
     * Copies field by field; the strings are immutable and the port is an int, so setters on the
     * copy never change the source.
     */
    public ServerHosts(ServerHosts other) {
        this(other.irmHost, other.irmPort, other.masHost, other.contentHost);
    }

    public String getIrmHost() {
        return irmHost;
    }

    public void setIrmHost(String irmHost) {
        this.irmHost = irmHost;
    }

    public int getIrmPort() {
        return irmPort;
    }

    public void setIrmPort(int irmPort) {
        this.irmPort = irmPort;
    }

    public String getMasHost() {
        return masHost;
    }

    public void setMasHost(String masHost) {
        this.masHost = masHost;
    }

    public String getContentHost() {
        return contentHost;
    }

    public void setContentHost(String contentHost) {
        this.contentHost = contentHost;
    }
}
