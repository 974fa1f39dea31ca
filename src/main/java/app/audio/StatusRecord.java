/*
 * Holds one status line of fourteen tab-separated fields. parseLine fills the fields from such a
 * line, and toLine writes them back in the same order, ending with a tab so the last field
 * survives a round trip. markActive stamps the engine's last activity time.
 */
package app.audio;

import android.os.SystemClock;

public final class StatusRecord
{
    public AppContext engine;

    public String status = "Unknown";
    public String host = "";
    public String ip = "";
    public String port = "";
    public String protocol = "";
    public String codec = "";
    public String region = "";
    public String country = "";
    public String city = "";
    public String isp = "";
    public String mac = "";
    public String uptime = "";
    public String version = "";
    public int ping = 0;

    public final boolean parseLine(final String inline) {
        // Lines shorter than three characters are rejected before any field changes; a null line
        // throws NullPointerException here.
        if (inline.length() < 3) return false;
        StringBuilder bldr = new StringBuilder();
        // Counts tabs seen. A field is stored only when its closing tab arrives, so text after the
        // last tab is discarded and fields never reached keep their old values.
        int photon = 0;
        boolean ret = false;
        for (int n = 0; n < inline.length(); n++) {
            final char ch = inline.charAt(n);
            if (ch != '\t') {
                bldr.append(ch);
            } else {
                photon++;
                // A fifteenth tab ends parsing, so anything past the ping field is ignored.
                if (photon > 14) break;
                switch (photon) {
                    case 1:
                        status = bldr.toString();
                        break;
                    case 2:
                        host = bldr.toString();
                        break;
                    case 3:
                        ip = bldr.toString();
                        // Success means the third tab, which closes the ip field, was reached.
                        // Example: "a", "b" and "c", each followed by a tab, set status, host and
                        // ip and return true; without the final tab ip is left unchanged and the
                        // result is false.
                        ret = true;
                        break;
                    case 4:
                        port = bldr.toString();
                        break;
                    case 5:
                        protocol = bldr.toString();
                        break;
                    case 6:
                        codec = bldr.toString();
                        break;
                    case 7:
                        region = bldr.toString();
                        break;
                    case 8:
                        country = bldr.toString();
                        break;
                    case 9:
                        city = bldr.toString();
                        break;
                    case 10:
                        isp = bldr.toString();
                        break;
                    case 11:
                        mac = bldr.toString();
                        break;
                    case 12:
                        uptime = bldr.toString();
                        break;
                    case 13:
                        version = bldr.toString();
                        break;
                    case 14:
                        ping = AppContext.parseInt(bldr.toString(), 0);
                        break;
                }
                bldr.setLength(0);
            }
        }
        return ret;
    }

    public StatusRecord(final AppContext appCore) {
        engine = appCore;
    }

    public final void markActive() {
        if (engine != null) {
            engine.lastActivityMs = SystemClock.elapsedRealtime();
        }
    }

    public final String toLine() {
        // The trailing tab is required: without it parseLine would drop the ping field.
        return status + "\t" + host + "\t" + ip + "\t" + port + "\t" + protocol + "\t" + codec + "\t" + region + "\t" + country + "\t" + city + "\t" + isp + "\t" + mac + "\t" + uptime + "\t" + version + "\t" + Integer.toString(ping) + "\t";
    }
}
