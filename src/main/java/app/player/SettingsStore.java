/*
 * Declares the persisted settings contract for bandwidth limits, video quality and delay, and
 * location and shutdown options. It also covers channel selection, token and region, and backend
 * addresses, which can be queried through a Cursor, ensured, activated and deleted. Generic
 * key-based accessors for int, string and boolean values are declared as well, along with log
 * clearing and sending and a first-run check.
 */
package app.player;

import app.db.BackendAddress;

import app.config.ChannelConfig;

import android.database.Cursor;

/**
 * Settings store interface.
 */
public interface SettingsStore
{
    /**
     * Wifi, mobile and general bandwidth limits are three separate int setters with no matching
     * getters declared.
     */
    void setWifiBandwidthLimit(int limit);

    void setMobileBandwidthLimit(int limit);

    void updateFavourite(ChannelConfig requestFilter);

    String getActiveChannelId();

    void updateAddress(BackendAddress handler);

    int getLocationSetting();

    void setToken(String token);

    void setRegion(String region);

    void setBondingEnabled(boolean enabled);

    int getVideoDelay();

    /**
     * Returns an android.database.Cursor, which the caller is responsible for closing once done.
     */
    Cursor queryAddresses();

    int getRecordQuality();

    void clearLogs();

    /**
     * hasKey and containsKey both take a String key and return boolean, and the declaration does
     * not distinguish them.
     */
    boolean hasKey(String key);

    boolean getFlag(String key, boolean value);

    void setLocationSetting(int capacity);

    void setVideoQuality(int quality);

    void setVideoDelay(int order);

    BackendAddress getActiveAddress();

    void deleteAddress(BackendAddress output);

    boolean containsKey(String key);

    void sendLogs();

    void putInt(String key, int value);

    void setGeneralBandwidthLimit(int limit);

    void setShutdownTimer(int mode);

    void selectChannel(String channel);

    void setChannelId(String channelId);

    void ensureAddress(BackendAddress filter);

    void setFlag(String key, boolean value);

    /**
     * Boolean result named as a consume operation, declared with no key argument.
     */
    boolean consumeFirstRun();

    String getString(String key);

    void activateAddress(BackendAddress logger);

    void setMetadataEnabled(boolean enabled);

    void setTransparentStreamEnabled(boolean strict);

    /**
     * Values written by putInt and putString2, and read by getFlag, are keyed by plain strings.
     */
    void putString2(String key, String value);

    boolean isMetadataRequired();

}
