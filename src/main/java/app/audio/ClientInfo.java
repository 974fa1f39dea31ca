/*
 * Data holder for one client connection's ports, endpoint and request details, stamped with
 * AppContext.currentTime when constructed; both ports start at -1.
 */
package app.audio;

public final class ClientInfo {
    public int localPort = -1;
    public int remotePort = -1;
    public boolean active = true;
    public CallEndpoint endpoint = null;
    public String host = "";
    public String path = "";
    public String query = "";
    public String userAgent = "";
    public long createdAt = 0;

    public ClientInfo() {
        this.createdAt = AppContext.currentTime();
    }
}
