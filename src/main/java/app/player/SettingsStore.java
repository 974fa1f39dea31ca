package app.player;

import app.db.BackendAddress;

import app.config.ChannelConfig;

import android.database.Cursor;

/**
 * Settings store interface.
 */
public interface SettingsStore
{
    void setWifiBandwidthLimit(int limit);

    void setMobileBandwidthLimit(int limit);

    /**
     * ChannelConfig is the same type that PlayerSession uses for its config.
     */
    void setRequestFilter(ChannelConfig requestFilter);

    String getHostName();

    void setHandler(BackendAddress handler);

    int getMaxRetries();

    void setToken(String token);

    void setRegion(String region);

    void setBondingEnabled(boolean enabled);

    int getLimit();

    Cursor getCursor();

    int getSize();

    void clearAll();

    boolean hasKey(String key);

    /**
     * Unlike setFlag, this returns a boolean result to the caller.
     */
    boolean getFlag(String key, boolean value);

    void setCapacity(int capacity);

    void setVideoQuality(int quality);

    void setSortOrder(int order);

    /**
     * Output, handler, filter and logger all use BackendAddress.
     */
    BackendAddress getOutput();

    void setOutput(BackendAddress output);

    /**
     * Declared alongside hasKey with the same signature.
     */
    boolean containsKey(String key);

    void flush();

    void putInt(String key, int value);

    void setGeneralBandwidthLimit(int limit);

    void setMode(int mode);

    void remove(String key);

    void setKeyPrefix(String keyPrefix);

    void setFilter(BackendAddress filter);

    void setFlag(String key, boolean value);

    boolean isLocked();

    String getString(String key);

    void setLogger(BackendAddress logger);

    void setEnabled(boolean enabled);

    void setStrict(boolean strict);

    /**
     * Values written by putInt and putString2, and read by getFlag, are keyed by plain strings;
     * setKeyPrefix may change how those keys are formed.
     */
    void putString2(String key, String value);

    boolean isPersistent();

}
