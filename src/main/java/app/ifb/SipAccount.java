/*
 * Turns a JSON configuration string into SIP account settings. Credentials come from the first
 * audioInterfaces entry, and codec, port and transport come from the common section. Keys absent
 * from the JSON leave the field defaults in place, and any exception inside parsing yields null
 * rather than a partial account. getTransportCode maps the transport name to the numeric code
 * passed to the SIP client.
 */
package app.ifb;

import app.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SipAccount {

    private String sipUser;
    private String sipPassword;
    private String sipAccountName;
    /**
     * Codec defaults; parse overwrites each only when its key is present.
     */
    private boolean codecVbr = true;
    private String codecName = "opus";
    private boolean codecInbandFec = false;
    private int codecChannels = 2;
    private int codecComplexity = 10;
    private int codecSampleRate = 8000;
    private int codecBitrate = 12000;
    /**
     * Left at 0 when the config has no common.port.
     */
    private int serverPort;
    /**
     * With no transport key this default maps to code 2.
     */
    private String transportType = "tls";

    /**
     * A null data throws before the try block and is not caught here.
     */
    public static SipAccount parse(String data) {
        SipAccount account = new SipAccount();
        // Drops a u before a single-quoted string that follows [, {, a comma or a colon:
        // {u'common': u'x'} becomes {'common': 'x'}, which org.json reads.
        String strData = data.replaceAll("([\\[{,:]\\s*)u'", "$1'");
        try {
            JSONObject json = new JSONObject(strData);
            if (json.has("audioInterfaces")) {
                JSONArray interfaces = json.getJSONArray("audioInterfaces");
                // Only index 0 is read; an empty array throws here and parse returns null.
                JSONObject intf = interfaces.getJSONObject(0);
                if (intf.has("account")) {
                    account.setSipUser(intf.getString("account"));
                }
                if (intf.has("secret")) {
                    account.setSipPassword(intf.getString("secret"));
                }
                if (intf.has("name")) {
                    account.setSipAccountName(intf.getString("name"));
                }
            }
            if (json.has("common")) {
                JSONObject common = json.getJSONObject("common");
                if (common.has("codec")) {
                    JSONObject codec = common.getJSONObject("codec");

                    if (codec.has("name")) {
                        account.setCodecName(codec.getString("name"));
                    }
                    if (codec.has("variableBitrate")) {
                        account.setCodecVbr(codec.getBoolean("variableBitrate"));
                    }
                    if (codec.has("inbandFec")) {
                        account.setCodecInbandFec(codec.getBoolean("inbandFec"));
                    }
                    if (codec.has("channels")) {
                        account.setCodecChannels(codec.getInt("channels"));
                    }
                    if (codec.has("complexity")) {
                        account.setCodecComplexity(codec.getInt("complexity"));
                    }
                    if (codec.has("sampleRate")) {
                        account.setCodecSampleRate(codec.getInt("sampleRate"));
                    }
                    if (codec.has("bitrate")) {
                        // A non-numeric value for any int key throws and makes parse return null.
                        account.setCodecBitrate(codec.getInt("bitrate"));
                    }
                }
                if (common.has("port")) {
                    account.setServerPort(common.getInt("port"));
                }
                if (common.has("transport")) {
                    account.setTransportType(common.getString("transport"));
                }
            }
                        
            // Also returned when neither section exists, with sipUser still null.
            return account;
        } catch (Exception e) {
            Logger.debug("SipAccount", "Failed to parse IFB account details: " + e.toString());
            return null;
        }
    }

    private void setCodecBitrate(int codecBitrate) {
        this.codecBitrate = codecBitrate;
    }

    private void setCodecChannels(int codecChannels) {
        this.codecChannels = codecChannels;
    }

    private void setCodecComplexity(int codecComplexity) {
        this.codecComplexity = codecComplexity;
    }

    private void setCodecInbandFec(boolean codecInbandFec) {
        this.codecInbandFec = codecInbandFec;
    }

    private void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    private void setCodecSampleRate(int codecSampleRate) {
        this.codecSampleRate = codecSampleRate;
    }

    private void setCodecVbr(boolean codecVbr) {
        this.codecVbr = codecVbr;
    }

    private void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    private void setSipAccountName(String sipAccountName) {
        this.sipAccountName = sipAccountName;
    }

    private void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    private void setSipUser(String sipUser) {
        this.sipUser = sipUser;
    }

    private void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public String getSipUser() {
        return sipUser;
    }

    /**
     * Case-insensitive: udp gives 0, tcp 1, tls 2; null or any other name gives -1.
     */
    public int getTransportCode() {
        if (transportType == null) {
            return -1;
        }

        if (transportType.equalsIgnoreCase("udp")) {
            return 0;
        } else if (transportType.equalsIgnoreCase("tcp")) {
            return 1;
        } else if (transportType.equalsIgnoreCase("tls")) {
            return 2;
        }
        return -1;
    }

    @Override
    public String toString() {
        return "SipAccount{" +
                "sipUser='" + sipUser + '\'' +
                ", sipPassword='" + sipPassword + '\'' +
                ", sipAccountName='" + sipAccountName + '\'' +
                ", codecVBR=" + codecVbr +
                ", codecName='" + codecName + '\'' +
                ", codecInbandFEC=" + codecInbandFec +
                ", codecChannels=" + codecChannels +
                ", codecComplexity=" + codecComplexity +
                ", codecSampleRate=" + codecSampleRate +
                ", codecBitrate=" + codecBitrate +
                ", serverPort=" + serverPort +
                ", transportType='" + transportType + '\'' +
                '}';
    }
}
