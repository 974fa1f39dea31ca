package app.audio;

/**
 * A video media endpoint: its line, ports, call id, the negotiated codecs and the local and remote
 * video SDP that the ffmpeg/ffplay tasks use.
 */
public final class Endpoint {
    /** The payload types of the negotiated video codecs. */
    public static final class Codecs {
        public final java.util.Map<Integer, String> names = new java.util.HashMap<>();
        public String info = "";

        public final String getName(int payload) {
            String n = names.get(payload);
            return n == null ? "" : n;
        }
    }

    public final AppContext owner;
    public final Codecs codecs = new Codecs();
    public int line = 0;
    public int localPort = 0;
    public int rtcpPort = 0;
    public String callId = "";
    public String localVideoInfo = "";
    public String remoteVideoInfo = "";
    public String localVideoSdp = "";
    public String remoteVideoSdp = "";
    public int mediaStarts = 0;

    public Endpoint(AppContext owner) {
        this.owner = owner;
    }

    public final String getLocalVideoSdp() { return localVideoSdp; }

    public final String getRemoteVideoSdp() { return remoteVideoSdp; }

    /** Starts the media of the given line; 1 when this endpoint serves that line, 0 otherwise. */
    public final int startMedia(int forLine, String reason) {
        if (forLine > 0 && line > 0 && forLine != line) return 0;
        mediaStarts++;
        owner.log(5, "EVENT,start media on line " + forLine + " (" + reason + ")", false);
        return 1;
    }
}
