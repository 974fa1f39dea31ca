/*
 * Describes one server candidate: its type code, name, address, ports and label, plus try, connect
 * and working counters that loadStats and saveStats keep in AppContext settings. Types 1 and 2
 * count as final, both in the static isFinalType and in the instance isFinal. typeNameFor turns a
 * type code into a label for logs. Each instance takes a sequence number from the shared static
 * instanceCounter.
 */
package app.audio;

import app.sip.StringConcat;

public final class ServerEntry {
    public AppContext server;
    public boolean enabled = false;
    public int serverType = 0;
    public int lastResult = -3;
    public String name = "";
    public byte[] address = null;

    public int primaryPort = -1;
    public int secondaryPort = -1;
    public int tertiaryPort = -1;
    public int quaternaryPort = -1;
    public String label = "";
    public int tryCount = 0;
    public int retryCount = 0;
    public int connectCount = 0;
    public int workingCount = 0;
    public int lastState = -1;
    public int lastStatus = -1;
    public int instanceId;

    public static boolean isFinalType(int type) {
        return type == 1 || type == 2;
    }

    public ServerEntry(AppContext appCore) {
        server = appCore;
        // Pre-increment makes the first entry's id 1.
        instanceId = ++instanceCounter;

    }

    /**
     * Keys take the form encv2_srv_<name>_stat_trycount, or
     * encv2_srv_<name>_<suffix>_stat_trycount when useInstanceId is set; each counter's current
     * value is passed as the fallback argument.
     */
    public final void loadStats(boolean useInstanceId) {
        String prefix = "encv2_srv_";
        prefix += this.name;
        prefix += "_";

        if (useInstanceId) {
            prefix = new StringBuilder().append(prefix).append(this.server.getSettingsSuffix()).append("_").toString();
        }

        this.tryCount = this.server.getIntSetting(StringConcat.concat(prefix, "stat_trycount"), this.tryCount);
        this.connectCount = this.server.getIntSetting(StringConcat.concat(prefix, "stat_connect"), this.connectCount);
        this.workingCount = this.server.getIntSetting(StringConcat.concat(prefix, "stat_working"), this.workingCount);
    }

    public final boolean isFinal() {
        return this.serverType == 1 || this.serverType == 2;
    }

    public final String getTypeName() {
        return typeNameFor(-1);
    }

    /**
     * Arguments outside 1 to 7 fall back to serverType, so typeNameFor(0) with serverType 3
     * returns SRV_MAIN; SRV_UNKNOWN and SRV_MAX appear only when serverType itself is 0 or 8.
     */
    public final String typeNameFor(int type) {
        if (type <= 0 || type >= 8) type = this.serverType;

        switch (type) {
            case 0:
                return "SRV_UNKNOWN";
            case 3:
                return "SRV_MAIN";
            case 5:
                return "SRV_BACKUP";
            case 1:
                return "SRV_MAIN_FIN";
            case 2:
                return "SRV_BACKUP_FIN";
            case 4:
                return "SRV_ALTIP";
            case 6:
                return "SRV_JPROXY_BUILTIN";
            case 7:
                return "SRV_JPROXY_DYNAMIC";
            case 8:
                return "SRV_MAX";
        }
        return "SRV_INVALID";
    }

    /**
     * Writes the same three counters under the keys loadStats reads; retryCount is not stored.
     */
    public final void saveStats(boolean useInstanceId) {
        String prefix = "encv2_srv_";
        prefix += this.name;
        prefix += "_";

        if (useInstanceId) {
            prefix = new StringBuilder().append(prefix).append(this.server.getSettingsSuffix()).append("_").toString();
        }

        this.server.setSetting(StringConcat.concat(prefix, "stat_trycount"), Integer.toString(this.tryCount));
        this.server.setSetting(StringConcat.concat(prefix, "stat_connect"), Integer.toString(this.connectCount));
        this.server.setSetting(StringConcat.concat(prefix, "stat_working"), Integer.toString(this.workingCount));
    }

    public static int instanceCounter = 0;
}
