/*
 * Mutable record of one audio packet's length, flags, source port and address, payload buffers and
 * owning endpoint, with a one-line text summary for logs.
 */
package app.audio;

public final class AudioPacketInfo {
    public CallEndpoint endpoint = null;
    public int length = 0;
    public boolean marked = false;
    public boolean isRtp = true;
    public boolean ignored = false;
    public int port = 0;
    public String address = null;
    public byte[] payload = null;
    public boolean zero = false;
    public boolean mute = false;
    public byte[] buffer = null;
    public int index = 0;
    public int length2 = 0;

    /**
     * Builds, for example, "AudioData: len: 160 rtp, port: 5004" for length 160, isRtp set, port
     * 5004 and an empty address; marked, mute, zero and the buffers are left out.
     */
    public final String describe() {
        String info = "AudioData: len: ";
        boolean initialized = AppContext.initialized;
        info = new StringBuilder().append(info).append(this.length).toString();

        if (this.isRtp) {
            info = new StringBuilder().append(info).append(" rtp").toString();
        }

        // Port and address appear only when port is positive; a null or empty address prints the
        // port alone.
        if (this.port > 0) {
            if (this.address == null || this.address.length() <= 0) {
                info += ", port: " + this.port;
            } else info += ", addr: " + this.address + ":" + this.port;
        }

        if (this.ignored) {
            info += ", ignored";
        }

        if (this.endpoint != null) {
            info += ", ep: " + this.endpoint.id;
        }
        return info;
    }
}
