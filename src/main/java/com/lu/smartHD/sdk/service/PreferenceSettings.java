/*
 * Keeps the app's settings in the default SharedPreferences and its backend addresses in a
 * database, and forwards some choices to the PythonControl engine when an instance exists.
 * Instance methods read through preferences and write through one shared editor, mostly with a
 * synchronous commit, while static helpers read the same keys from a SharedPreferences the caller
 * passes. The constructor runs initPreferences first, since the other methods need the
 * preferences, editor or database it opens. sendLogs works on a background thread: it appends
 * logcat text to console.log, zips that with other log files and, if zipping succeeds, opens a
 * share intent for the archive.
 */
package com.lu.smartHD.sdk.service;

import app.db.BackendAddress;
import app.config.ChannelConfig;
import app.db.BackendAddressDb;
import app.db.ChannelDbHelper;
import app.db.ReportInfo;
import app.log.Logger;
import app.metadata.LogcatUtils;
import app.metadata.ZipCompressor;
import app.player.SettingsStore;
import app.ui.Layout;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lu.smartHD.sdk.python.PythonControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreferenceSettings implements SettingsStore {
    public static final Boolean FALSE_VALUE = false;
    public static final Boolean TRUE_VALUE = true;
    private static final Boolean DEFAULT_TALLY_LIGHT = FALSE_VALUE;

    /**
     * Quality names by position, 0 high, 1 standard, 2 low; setVideoQuality and
     * getRecordQualityIndex rely on this order, and 1 is the default record quality.
     */
    private static final String[] QUALITY_NAMES = {"high", "standard", "low"};
    SharedPreferences preferences;
    /**
     * One editor is reused for every write, so puts from any method stay pending until the next
     * commit or apply on it writes them all together.
     */
    SharedPreferences.Editor editor;
    BackendAddressDb channelDatabase;
    /**
     * A single worker thread, so sendLogs jobs run one after another and never write or zip the
     * log files at the same time.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Context context;

    /**
     * Static readers take the caller's SharedPreferences and use the same keys as the instance
     * methods; an unset serial number reads as an empty string.
     */
    public static String getSerialNumber(SharedPreferences pref) {
        return pref.getString("serialNumber", "");
    }

    public static String getIfbConfig(SharedPreferences pref) {
        return pref.getString("ifb_v2_config", "");
    }

    private String getUniqueId() {
        return preferences.getString("UNIQUE_ID", "");
    }

    /**
     * Opens the default preferences, their editor and the address database; the other methods
     * assume these are set.
     */
    private void initPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();

        Logger.info("build variant", " release version");
        channelDatabase = new BackendAddressDb(context);
        
    }

    public static boolean readSolo(SharedPreferences pref) {
        return pref.getBoolean("isSolo", false);
    }

    /**
     * Stores "Boss100_" + id + "_"; getCompleteBossId and getBossId append the current UNIQUE_ID
     * to whatever is stored here when reading.
     */
    static void setCompleteBossId(String uniqueid, SharedPreferences pref) {
        pref.edit().putString("completeBossId", "Boss100" + "_" + uniqueid + "_").apply();
    }

    public static void setFcmKey(String fcmKey, SharedPreferences pref) {
        pref.edit().putString("fcm_key",fcmKey).apply();
    }

    public static String getCompleteBossId(SharedPreferences pref) {
        // With nothing stored the prefix is "Boss100_unauth_", followed by UNIQUE_ID, or by
        // nothing if that is unset too.
        String str = pref.getString("completeBossId", "Boss100_unauth_");
        return str + readUniqueId(pref);
    }

    public static void setIfbConfig(SharedPreferences pref, String config) {
        pref.edit().putString("ifb_v2_config",config).apply();
    }

    public static int getIfbGain(SharedPreferences pref) {
        return pref.getInt("ifbGain", 10);
    }

    private static String readUniqueId(SharedPreferences pref) {
        return pref.getString("UNIQUE_ID", "");
    }

    /**
     * The severity preference is a string index, default "0", into the SEVERITY_LABELS array; the
     * logcat text read at that label is returned, and a non-numeric or out-of-range value throws,
     * ending that sendLogs job.
     */
    private String getSeverityLabel() {
        return LogcatUtils.readLogcat(context.getResources().getStringArray(Layout.SEVERITY_LABELS)[Integer.parseInt(
                preferences.getString("severity", "0"))]).toString();
    }

    /**
     * Appends to console.log in the external cache, so text from earlier sendLogs runs stays; an
     * IOException is only printed and zipLogs still runs afterwards.
     */
    private void writeConsoleLog(String severity) {
        File consolelog = new File(context.getExternalCacheDir(),"/console.log");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(consolelog, true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
            outputStreamWriter.append(severity);
            // closing the writer flushes its buffer and closes the stream
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * console.log and logs/lu40ios.log are always listed, even if missing; the two python logs and
     * the streamer context file only when they exist. The archive is written to log.zip in the
     * external cache, and the result of compress decides whether shareLogs runs.
     */
    private boolean zipLogs() {
        File console = new File(context.getExternalCacheDir()+"/console.log");
        File luerr = new File(context.getFilesDir()+"/python.stderr.log");
        File luout = new File(context.getFilesDir()+"/python.stdout.log");
        File luosslog = new File(context.getExternalFilesDir(null) + "/logs/lu40ios.log");
        File streamerctx = new File(context.getExternalFilesDir(null) + "/logs/streamer.engine.ctxt");
        ArrayList<String> list = new ArrayList<>();
        list.add(console.getAbsolutePath());
        list.add(luosslog.getAbsolutePath());
        if (luerr.exists())
            list.add(luerr.getAbsolutePath());
        if (luout.exists())
            list.add(luout.getAbsolutePath());
        if (streamerctx.exists())
            list.add(streamerctx.getAbsolutePath());
        final String[] strings = new String[list.size()];
        return new ZipCompressor(list.toArray(strings), context.getExternalCacheDir() + "/log.zip").compress();
    }

    public static String getFcmKey(SharedPreferences pref) {
        // Returns null, not an empty string, when no key was stored.
        return pref.getString("fcm_key",null);
    }

    public String getStringPref(String key, String defaultVal) {
        return preferences.getString(key, defaultVal);
    }
    @Override
    public void setWifiBandwidthLimit(int limit) {
        editor.putInt("wifi_bandwidth_limit", limit);
        editor.commit();
    }

    public int getShutdownTimer() {
        return preferences.getInt("shutdownTimer", 0);
    }

    @Override
    public void setMobileBandwidthLimit(int bandwidth) {
        editor.putInt("mobile_bandwidth_limit", bandwidth);
        editor.commit();
    }

    public Boolean getTallyLight() {
        return preferences.getBoolean("tallyLight", DEFAULT_TALLY_LIGHT);
    }

    @Override
    public String getActiveChannelId() {
        return preferences.getString("KEY_activeChannelIdentifier", "");
    }

    @Override
    public void updateAddress(BackendAddress handler) {
        channelDatabase.updateAddress(handler);
    }

    /**
     * Kept as a string; an unreadable value is overwritten with "0" and 0 is returned, so the next
     * read parses.
     */
    @Override
    public int getLocationSetting() {
        try {
            return Integer.parseInt(preferences.getString("locationService", "0"));
        } catch (Exception ex) {
            setLocationSetting(0);
        }
        return 0;
    }

    @Override
    public void setToken(String presetId) {
        editor.putString("adhoc", presetId);
        editor.commit();
    }

    @Override
    public void setRegion(String geoId) {
        editor.putString("licensing", geoId);
        editor.commit();
    }

    public int getWifiBandwidthLimit() {
        return preferences.getInt("wifi_bandwidth_limit", 12000);
    }

    @Override
    public void setBondingEnabled(boolean isEnabled) {
        editor.putBoolean("enableBonding", isEnabled);
        editor.commit();
    }

    @Override
    public int getVideoDelay() {
        // Default 2000; e.g. a stored 3 gives 3000 while 500 and 2000 come back as they are, and a
        // negative value is multiplied too.
        int result = preferences.getInt("videodelay", 2000);
        // values below 500 are taken as seconds
        if (result <500) {
            return result*1000;
        }
        return result;
    }

    public boolean isEnableBonding() {
        return preferences.getBoolean("enableBonding", true);
    }

    public Boolean isDefaultConfigurationEnabled() {
        return preferences.getBoolean("enableDefaultConfiguration", PreferenceSettings.TRUE_VALUE);
    }

    @Override
    public Cursor queryAddresses() {
        return channelDatabase.queryAll();
    }

    @Override
    public int getRecordQuality() {
        // Stored as a string index into QUALITY_NAMES, default "1"; a non-numeric value throws
        // NumberFormatException here, since nothing catches it.
        return Integer.parseInt(preferences.getString("recordquality", "1"));
    }

    @Override
    public void clearLogs() {
        LogcatUtils.clearLogcat();
    }

    boolean isSolo() {
        return preferences.getBoolean("isSolo", false);
    }

    public boolean isTransparentStreamEnabled() {
        // Solo mode turns the transparent stream on whatever the stored flag says; the key must be
        // spelled as in setTransparentStreamEnabled.
        if (isSolo()) {
            return true;
        }
        return preferences.getBoolean("enabledTransparrentStream", false);
    }

    @Override
    public boolean hasKey(String key) {
        return preferences.getBoolean(key, false);
    }

    public void closeChannelDatabase() {
        channelDatabase.close();
    }

    protected void shareLogs() {
        // Subject, recipient and body come from preferences, each with a built-in default; log.zip
        // is attached through the FileProvider authority with read permission granted, and
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an activity.
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        final String mailSubject = preferences.getString("reportsEmailSubject", "Report Issues");
        final String[] recipients = { preferences.getString("reportsEmailAddress", "reports@mediaco.example") };
        final String mailText = preferences.getString("reportsEmailMessage", "Enjoy the mail");
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mailText);
        Uri uri = FileProvider.getUriForFile(context,"com.lu.fileprovider",new File(context.getExternalCacheDir() + "/log.zip"));
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> targetedShareIntents = packageManager.queryIntentActivities(sendIntent, 0);

        ResolveInfo mailResolveInfo = null;
        // Of the activities that can take the intent, the last whose package ends in ".gm" or
        // whose lower-cased class name contains the mail-client name checked here is targeted
        // directly; with none the intent stays implicit and the system resolves it.
        for (final ResolveInfo info : targetedShareIntents) {
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                mailResolveInfo = info;
            }
        }
        
        if (mailResolveInfo != null) {
            final ComponentName mailComponentName = new ComponentName(mailResolveInfo.activityInfo.packageName, mailResolveInfo.activityInfo.name);
            sendIntent.setClassName(mailComponentName.getPackageName(), mailComponentName.getClassName());
        }
        context.startActivity(sendIntent);
    }

    public void setActiveDestination(String requestedDestination) {
        editor.putString("KEY_activeDestinationIdentifier", requestedDestination);
        editor.commit();
    }

    @Override
    public boolean getFlag(String string, boolean isChecked) {
        return preferences.getBoolean(string, isChecked);
    }

    @Override
    public void setLocationSetting(int i) {
        // Saved as a string for getLocationSetting to parse; e.g. 2 is stored as "2".
        editor.putString("locationService", "" + i);
        editor.commit();
    }

    /**
     * Null and empty aliases return false and leave the stored alias unchanged.
     */
    public boolean setDeviceAlias(String deviceAlias) {
        if (deviceAlias == null)
            return false;
        if (deviceAlias.isEmpty())
            return false;
        editor.putString("deviceAlias", deviceAlias);
        editor.commit();
        return true;
    }

    void setDeviceName(String deviceName) {
        editor.putString("deviceName", (deviceName));
        editor.commit();
    }

    @Override
    public void setVideoQuality(int pos) {

        // Out-of-range positions are ignored and nothing is saved here; the name only reaches the
        // engine when PythonControl has an instance.
        if (pos >= 0 && pos < QUALITY_NAMES.length) {
            final PythonControl python = PythonControl.getInstance();
            if (python!=null)
                python.setVideoQuality(QUALITY_NAMES[pos]);
        }
    }

    @Override
    public void setVideoDelay(int value) {
        editor.putInt("videodelay", (value));
        editor.commit();
    }

    void saveFavourites(List favourites) {
        // Names are joined with commas and getFavourites splits on them, so a name containing a
        // comma comes back as two entries.
        final String value = TextUtils.join(",", favourites);
        editor.putString("favourites_list", value);
        editor.commit();
        
    }

    @Override
    public BackendAddress getActiveAddress() {
        return channelDatabase.findActive();
    }

    @Override
    public void deleteAddress(BackendAddress address) {
        channelDatabase.removeAddress(address);
    }

    @Override
    public boolean containsKey(String key) {
        // A key passes only if non-null, 1 to 250 characters long and made only of ASCII letters,
        // digits, '_' and '-'; e.g. "cam-01" passes and "cam 01" fails on the space. Only a
        // passing key is written, as deviceName.
        if (key==null) {
            return false;
        }
        if (key.length()>250) {
            return false;
        }
        if (key.isEmpty()) {
            return false;
        }
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9_-]");
        Matcher matcher = pattern.matcher(key);
        if (matcher.find()) {
            return false;
        }
        editor.putString("deviceName", key);
        editor.commit();
        return true;

    }

    @Override
    public void sendLogs() {
        // Returns at once; writing, zipping and sharing run on the worker thread, so the share
        // activity is started from that thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writeConsoleLog(getSeverityLabel());
                if (zipLogs())
                    shareLogs();
            }
        });
    }


    void setSolo(boolean b) {
        editor.putBoolean("isSolo",b);
        editor.commit();
    }

    void setMetadataRequired(boolean b) {
        editor.putBoolean("MetadataRequired", b);
        editor.commit();
    }

    @Override
    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    void saveMetadata(ReportInfo reportInfo) {
        // All nine fields go out in one commit under the keys loadMetadata reads back; the crew
        // name is kept as metadata_photographer.
        editor.putString("metadata_event", reportInfo.getEvent());
        editor.putString("metadata_story_id", reportInfo.getStoryId());
        editor.putString("metadata_reporter", reportInfo.getReporter());
        editor.putString("metadata_photographer", reportInfo.getCrewName());
        editor.putString("metadata_phonenumber", reportInfo.getPhoneNumber());
        editor.putString("metadata_keywords", reportInfo.getKeywords());
        editor.putString("metadata_comments", reportInfo.getComments());
        editor.putString("metadata_provider", reportInfo.getProvider());
        editor.putString("metadata_restrictions", reportInfo.getRestrictions());
        editor.commit();
    }

    @Override
    public void setGeneralBandwidthLimit(int i) {
        editor.putInt("general_bandwidth_limit", (i));
        editor.commit();
    }

    @Override
    public void setShutdownTimer(int i) {
        editor.putInt("shutdownTimer", (i)).commit();
    }

    void setActiveChannelIdentifier(String requestedChannel) {
        editor.putString("KEY_activeChannelIdentifier", requestedChannel);
        editor.commit();
    }

    @Override
    public void selectChannel(String url) {
        // The id is saved first, then passed to the engine only if a PythonControl instance
        // exists.
        setActiveChannelIdentifier(url);
            final PythonControl python = PythonControl.getInstance();
            if (python !=null)
                python.setVirtualChannel(url);

    }

    @Override
    public void setChannelId(String value) {
        // Nothing is saved here, so without an engine instance the value is dropped.
        final PythonControl python = PythonControl.getInstance();
        if (python !=null)
            python.setChannelId(value);
    }

    BackendAddress getChannel(long activeChannelId) {
        return channelDatabase.findById((activeChannelId));
    }

    @Override
    public void ensureAddress(BackendAddress entry) {
        channelDatabase.ensureAddress(entry);
    }

    public String getBossId() {
        // Same result as the static getCompleteBossId, read from this instance's preferences.
        String str = preferences.getString("completeBossId", "Boss100_unauth_");
        return str + getUniqueId();
    }

    @Override
    public void setFlag(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setSelectedMobileIp(String nif) {
        editor.putString("selectedMobileIP", nif);
        // apply writes to disk in the background, unlike the commit used elsewhere;
        // getSelectedMobileIp sees the new value at once because apply updates memory immediately.
        editor.apply();
    }

    ReportInfo loadMetadata() {
        ReportInfo result = new ReportInfo();
        // Every field defaults to an empty string except the provider, which has its own default
        // name.
        result.setEvent(preferences.getString("metadata_event",""));
        result.setStoryId(preferences.getString("metadata_story_id",""));
        result.setReporter(preferences.getString("metadata_reporter",""));
        result.setCrewName(preferences.getString("metadata_photographer",""));
        result.setPhoneNumber(preferences.getString("metadata_phonenumber",""));
        result.setKeywords(preferences.getString("metadata_keywords",""));
        result.setComments(preferences.getString("metadata_comments",""));
        result.setProvider(preferences.getString("metadata_provider","MediaCo"));
        result.setRestrictions(preferences.getString("metadata_restrictions",""));


        return result;
    }

    void setSerialNumber(String newSerial) {
        editor.putString("serialNumber", newSerial);
        editor.commit();
    }

    @Override
    public boolean consumeFirstRun() {
        // True only while the key is unset, and false is stored at once; e.g. the first call
        // returns true and every later one false.
        final boolean result = preferences.getBoolean("firstTimeRun", true);
        editor.putBoolean("firstTimeRun", false);
        editor.commit();
        return result;
    }

    /** Adds the channel to the favourites when it is selected, removes it otherwise. */
    @Override
    public void updateFavourite(ChannelConfig channel) {
        List favourites = getFavourites();
        // Removing first keeps a name from being listed twice; remove drops only the first match.
        favourites.remove(channel.getName());
        if (channel.isSelected()) {
            favourites.add(channel.getName());
        }
        saveFavourites(favourites);
    }

    List getFavourites() {
        final String value = preferences.getString("favourites_list", "");
        // A new ArrayList so callers can add and remove; an empty stored value splits into one
        // entry holding an empty string, not an empty list.
        return new ArrayList<>(Arrays.asList(value.split(",")));
    }

    public int getGeneralBandwidthLimit() {
        return preferences.getInt("general_bandwidth_limit", 8000);
    }

    /**
     * e.g. "low" saves "2" as the record quality and returns 2; an unknown name returns 1 without
     * saving, and a null value throws NullPointerException.
     */
    int getRecordQualityIndex(String value) {
        for (int i = 0; i < QUALITY_NAMES.length; i++) {
            if (value.equals(QUALITY_NAMES[i])) {
                editor.putString("recordquality", (i + ""));
                editor.commit();
                return i;
            }
        }
        return 1;
    }

    void applyConfig(String destinationId) {
        // The helper is opened only for this lookup and closed before the destination config goes
        // to the engine; the config is not saved in preferences.
        final ChannelDbHelper dbh = new ChannelDbHelper(context);
        final String config = dbh.getDestinationDetails(destinationId);
        dbh.close();
        final PythonControl python = PythonControl.getInstance();
        if (python !=null)
            python.setDestination(config);
        
    }

    public boolean useSpeakerForIfb() {
        return preferences.getBoolean("use_speaker_for_ifb", false);
    }

    @Override
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void activateAddress(BackendAddress c) {
        // The database marks the address active before the preferences clear sentTokenToServer and
        // record its getLuc() value as KEY_currentUrl.
        channelDatabase.activateAddress(c);
        editor.putBoolean("sentTokenToServer", false).apply();
        editor.putString("KEY_currentUrl", c.getLuc()).commit();
        
    }

    public int getMobileBandwidthLimit() {
        return preferences.getInt("mobile_bandwidth_limit", 12000);
    }

    @Override
    public void setMetadataEnabled(boolean b) {
        editor.putBoolean("Metadata", b);
        editor.commit();
    }

    @Override
    public void setTransparentStreamEnabled(boolean b) {
        editor.putBoolean("enabledTransparrentStream", b);
        editor.commit();
    }

    @Override
    public void putString2(String s, String s1) {
        editor.putString(s, (s1));
        editor.commit();
    }

    @Override
    public boolean isMetadataRequired() {
        // True only when both the Metadata switch and MetadataRequired are set; isMetadataPrompt
        // reads MetadataRequired alone.
        return preferences.getBoolean("Metadata", false) && preferences.getBoolean("MetadataRequired", false);
    }

    public String getSelectedMobileIp() {
        return preferences.getString("selectedMobileIP", "");
    }

    void setRegistrationId(String registrationId) {
        editor.putString("registrationId", registrationId);
        editor.commit();
    }

    /** The unit details the engine reports; saveCoreInfo stores them. */
    void setCoreInfo(String coreInfo) {
        // Only stages the value in the shared editor; it is stored by the next commit or apply on
        // that editor, from whichever method comes first.
        editor.putString("unitDetails", coreInfo);
    }

    void saveCoreInfo(String coreInfo) {
        // Commits every change pending in the shared editor, including one staged by setCoreInfo.
        editor.commit();
    }

    /** Keeps the engine's channel list in the channel database. */
    void saveChannels(Set channels) {
        // A helper is opened per call and closed after replacing all stored channels with the
        // given set.
        ChannelDbHelper channelDb = new ChannelDbHelper(context);
        channelDb.replaceAll(channels);
        channelDb.close();
    }

    boolean isVirtualUnlimited() {
        return preferences.getBoolean("virtualUnlimited", false);
    }

    boolean isMetadataPrompt() {
        return preferences.getBoolean("MetadataRequired", false);
    }

    public PreferenceSettings(Context context) {
        // context is set before initPreferences, which needs it to open the preferences and the
        // database.
        this.context = context;
        initPreferences();
    }
}
