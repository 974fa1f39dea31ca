/*
 * Plain holder for a host, path and port, defaulting to empty strings and zero.
 */
package app.audio;

public final class EndpointInfo {
    public String host = "";
    public String path = "";
    public int port = 0;
}
