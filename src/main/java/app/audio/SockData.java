/*
 * Holds one outgoing packet for a channel, copied into its own buffer. In framed modes the payload
 * is wrapped between two markers and, when longer than four bytes, passed through engine.encrypt;
 * in other modes it is copied as is. getKind tells which kind the packet is sent as.
 */
package app.audio;

public final class SockData
{
    public String tag = "";
    public int channel = 0;
    public byte[] buffer = null;
    public int length = 0;
    public AppContext engine = null;
    public CallEndpoint owner = null;
    public boolean hasExtra = false;
    public int kind = -1;

    public SockData() {}

    /**
     * Prefers the kind taken from the owner's mapped port, then the engine's current mode, then
     * -1.
     */
    public final int getKind() {
        if (kind >= 0) return kind;
        if (engine != null) return engine.mode;
        return -1;
    }

    public SockData(final AppContext inCore, final String inTag, final int inChannel, final byte[] inData, final int inLength, final CallEndpoint inOwner, final boolean inHasExtra) {
        // An empty payload or a channel below 1 leaves the object unfilled: buffer stays null,
        // length 0 and kind -1.
        if (inLength < 1 || inChannel < 1) return;
        tag = inTag;
        channel = inChannel;
        engine = inCore;
        // The 30 spare bytes hold up to 13 marker and extra bytes plus the trailing zero.
        // Encrypted output has to fit in the room that remains.
        buffer = new byte[inLength + 30];
        if (engine.encryptV2) {
            engine.logMessage(5, "WARNING,using SockData while encv2");
        }
        // Because && binds tighter than ||, mode 3 is framed only when subMode is above zero,
        // while modes 4 and 5 always are, provided encryptV2 is off.
        if (!engine.encryptV2 && (engine.mode == 4 || engine.mode == 5 || engine.mode == 3 && engine.subMode > 0)) {
            // leading frame marker
            int start = 4;
            if (AppContext.sockVersion >= 1) {
                start = 6;
                buffer[0] = engine.headerByte;
                // Version 1 markers carry a random byte, then that byte XORed with each of the
                // four engine keys.
                buffer[1] = (byte)engine.randomInRange(1, 126);
                buffer[2] = (byte)(buffer[1] ^ engine.keyA);
                buffer[3] = (byte)(buffer[1] ^ engine.keyB);
                buffer[4] = (byte)(buffer[1] ^ engine.keyC);
                buffer[5] = (byte)(buffer[1] ^ engine.keyD);
            } else {
                buffer[0] = 0x44;
                buffer[1] = 0x61;
                buffer[2] = 0x36;
                buffer[3] = 0x41;
            }
            if (inHasExtra) {
                buffer[start] = 0x67;
                start++;
            }
            int npos;
            // Example: with sockVersion 1, an extra byte and 100 input bytes, the payload starts
            // at 7. If encrypt returns 100, the trailer fills 107 to 112, length becomes 113 and
            // buffer[113] is zeroed.
            if (inLength > 4) {
                npos = start + engine.encrypt(buffer, start, inData, inLength);
            } else {
                System.arraycopy(inData, 0, buffer, start, inLength);
                npos = start + inLength;
            }
            // trailing frame marker
            if (AppContext.sockVersion >= 1) {
                buffer[npos + 0] = engine.headerByte;
                buffer[npos + 1] = (byte)engine.randomInRange(1, 126);
                buffer[npos + 2] = (byte)(buffer[npos + 1] ^ engine.keyA);
                buffer[npos + 3] = (byte)(buffer[npos + 1] ^ engine.keyB);
                buffer[npos + 4] = (byte)(buffer[npos + 1] ^ engine.keyC);
                buffer[npos + 5] = (byte)(buffer[npos + 1] ^ engine.keyD);
                npos += 6;
            } else {
                buffer[npos + 0] = 0x44;
                buffer[npos + 1] = 0x61;
                buffer[npos + 2] = 0x36;
                buffer[npos + 3] = 0x41;
                npos += 4;
            }
            length = npos;
            buffer[length] = 0;
        } else {
            System.arraycopy(inData, 0, buffer, 0, inLength);
            length = inLength;
        }
        owner = inOwner;
        hasExtra = inHasExtra;
        if (owner != null) {
            kind = owner.getMappedPort();
        }
    }
}
