/*
 * Maps names to string resource ids as public static non-final ints, read by other classes such as
 * SmartBaseActivity for dialog titles, messages and button labels. The first block holds literal
 * values, with most fields named after their own number. The four named dialog fields in that
 * block are the ones the base activity passes to getString. The second block reads R.string
 * through the imported nested string class, so its values follow the generated table rather than
 * being fixed here. All values are assigned in the static initializer when the class is first
 * loaded.
 */
package app.ui;

import com.lu.smartHD.R.string;

/**
 * Abstract, so it cannot be instantiated itself; callers reach it only through its static fields.
 */
public abstract class Strings {
    // message of the confirm dialog
    public static int confirm_message = 2131755080;

    /**
     * Each string_ field holds the literal its name spells out; if the value is edited, the name
     * must change with it or the name will no longer match the id.
     */
    public static int string_2131755352 = 2131755352;

    // title format of the confirm dialog, takes the confirmed text
    public static int confirm_title = 2131755081;

    public static int string_2131755359 = 2131755359;

    /**
     * Fields in this block are not in numeric order, so find one by searching its name rather than
     * scanning for a value.
     */
    public static int string_2131755084 = 2131755084;

    public static int string_2131755362 = 2131755362;

    public static int string_2131755086 = 2131755086;

    public static int string_2131755364 = 2131755364;

    public static int string_2131755114 = 2131755114;

    public static int string_2131755375 = 2131755375;

    public static int string_2131755119 = 2131755119;

    public static int string_2131755380 = 2131755380;

    public static int string_2131755122 = 2131755122;

    public static int string_2131755382 = 2131755382;

    public static int string_2131755124 = 2131755124;

    public static int string_2131755383 = 2131755383;

    public static int string_2131755125 = 2131755125;

    public static int string_2131755396 = 2131755396;

    public static int string_2131755126 = 2131755126;

    public static int string_2131755397 = 2131755397;

    public static int string_2131755127 = 2131755127;

    public static int string_2131755404 = 2131755404;

    public static int string_2131755129 = 2131755129;

    public static int string_2131755405 = 2131755405;

    public static int string_2131755138 = 2131755138;

    public static int string_2131755406 = 2131755406;

    public static int string_2131755139 = 2131755139;

    public static int string_2131755408 = 2131755408;

    public static int string_2131755142 = 2131755142;

    public static int string_2131755409 = 2131755409;

    public static int string_2131755143 = 2131755143;

    public static int string_2131755414 = 2131755414;

    public static int string_2131755144 = 2131755144;

    public static int string_2131755419 = 2131755419;

    public static int string_2131755145 = 2131755145;

    public static int string_2131755420 = 2131755420;

    public static int string_2131755146 = 2131755146;

    public static int string_2131755424 = 2131755424;

    public static int string_2131755147 = 2131755147;

    public static int string_2131755425 = 2131755425;

    public static int string_2131755148 = 2131755148;

    public static int string_2131755150 = 2131755150;

    public static int string_2131755151 = 2131755151;

    public static int string_2131755152 = 2131755152;

    public static int string_2131755153 = 2131755153;

    public static int string_2131755154 = 2131755154;

    /**
     * string_2131755040 follows string_2131755154, yet its value is smaller than that of any field
     * above it, which shows source position says nothing about value.
     */
    public static int string_2131755040 = 2131755040;

    public static int string_2131755155 = 2131755155;

    public static int string_2131755043 = 2131755043;

    public static int string_2131755156 = 2131755156;

    public static int string_2131755046 = 2131755046;

    public static int string_2131755157 = 2131755157;

    public static int string_2131755049 = 2131755049;

    public static int string_2131755158 = 2131755158;

    public static int string_2131755050 = 2131755050;

    public static int string_2131755159 = 2131755159;

    public static int string_2131755051 = 2131755051;

    public static int string_2131755160 = 2131755160;

    public static int string_2131755052 = 2131755052;

    public static int string_2131755161 = 2131755161;

    public static int string_2131755053 = 2131755053;

    public static int string_2131755162 = 2131755162;

    public static int string_2131755054 = 2131755054;

    public static int string_2131755163 = 2131755163;

    public static int string_2131755055 = 2131755055;

    public static int string_2131755164 = 2131755164;

    public static int string_2131755056 = 2131755056;

    public static int string_2131755165 = 2131755165;

    public static int string_2131755057 = 2131755057;

    public static int string_2131755183 = 2131755183;

    public static int string_2131755058 = 2131755058;

    public static int string_2131755184 = 2131755184;

    public static int string_2131755059 = 2131755059;

    public static int string_2131755199 = 2131755199;

    public static int string_2131755063 = 2131755063;

    public static int string_2131755203 = 2131755203;

    public static int string_2131755064 = 2131755064;

    /**
     * SmartBaseActivity reads only the four named dialog fields from this block; none of the
     * string_ fields is read there.
     */
    public static int string_2131755204 = 2131755204;

    // negative button label of the confirm dialog
    public static int dialog_negative = 2131755065;

    public static int string_2131755205 = 2131755205;

    public static int string_2131755066 = 2131755066;

    public static int string_2131755244 = 2131755244;

    public static int string_2131755067 = 2131755067;

    public static int string_2131755256 = 2131755256;

    public static int string_2131755070 = 2131755070;

    public static int string_2131755295 = 2131755295;

    public static int string_2131755073 = 2131755073;

    public static int string_2131755296 = 2131755296;

    public static int string_2131755074 = 2131755074;

    // positive button label of the alert and confirm dialogs
    public static int dialog_positive = 2131755299;

    public static int string_2131755075 = 2131755075;

    public static int string_2131755304 = 2131755304;

    public static int string_2131755076 = 2131755076;

    public static int string_2131755309 = 2131755309;

    public static int string_2131755077 = 2131755077;

    public static int string_2131755310 = 2131755310;

    public static int string_2131755078 = 2131755078;

    /**
     * Last literal field. Every field after it reads R.string, so those values come from the
     * generated table and change with it.
     */
    public static int string_2131755351 = 2131755351;

    /**
     * A reads R.string.confirm_message, while the confirm dialog reads the literal field
     * confirm_message, so reassigning A has no effect on that dialog.
     */
    public static int A = string.confirm_message;
    /**
     * B reads R.string.confirm_title. The confirm dialog formats the literal confirm_title with
     * getString(id, message), not this field.
     */
    public static int B = string.confirm_title;
    /**
     * From here on, each field has the same name as the R.string entry it reads, except q and v0
     * further down.
     */
    public static int L0 = string.L0;
    public static int M0 = string.M0;
    public static int O = string.O;
    public static int Q0 = string.Q0;
    public static int R = string.R;
    public static int R0 = string.R0;
    public static int S = string.S;
    public static int S0 = string.S0;
    public static int T = string.T;
    public static int aboutTitle = string.aboutTitle;
    public static int add = string.add;
    public static int advancedTitle = string.advancedTitle;
    public static int audioSourceTitle = string.audioSourceTitle;
    public static int b0 = string.b0;
    public static int c = string.c;
    public static int cancel = string.cancel;
    public static int cannotDeleteMessage = string.cannotDeleteMessage;
    public static int cannotDeleteTitle = string.cannotDeleteTitle;
    public static int captureTitle = string.captureTitle;
    public static int confirmDeleteMessage = string.confirmDeleteMessage;
    public static int confirmTitle = string.confirmTitle;
    public static int confirmUseMessage = string.confirmUseMessage;
    public static int continuousFocus = string.continuousFocus;
    /**
     * deleteMessage and delete_message read two distinct entries, as do deleteTitle and
     * delete_title, so pick a field by its exact name.
     */
    public static int deleteConfirm = string.deleteConfirm;
    public static int deleteMessage = string.deleteMessage;
    public static int deletePendingMessage = string.deletePendingMessage;
    public static int deletePendingTitle = string.deletePendingTitle;
    public static int deleteTitle = string.deleteTitle;
    public static int delete_message = string.delete_message;
    public static int delete_title = string.delete_title;
    /**
     * dialogCancel, dialogOk, cancel, ok and yes each read their own R.string entry, separate from
     * the dialog_negative and dialog_positive literals used by the base activity's dialogs.
     */
    public static int dialogCancel = string.dialogCancel;
    public static int dialogOk = string.dialogOk;
    public static int editAddressTitle = string.editAddressTitle;
    public static int editableLabel = string.editableLabel;
    public static int invalidAddressTitle = string.invalidAddressTitle;
    public static int invalidCharacter = string.invalidCharacter;
    public static int invalidCharacterMessage = string.invalidCharacterMessage;
    public static int invalidHttpsAddress = string.invalidHttpsAddress;
    public static int invalidHubAddress = string.invalidHubAddress;
    public static int invalid_license_key = string.invalid_license_key;
    public static int item_count = string.item_count;
    public static int item_pending_message = string.item_pending_message;
    public static int item_pending_title = string.item_pending_title;
    public static int licenseActive = string.licenseActive;
    public static int licenseMissing = string.licenseMissing;
    public static int licenseResultTitle = string.licenseResultTitle;
    public static int licenseUnknown = string.licenseUnknown;
    public static int locationDisabledMessage = string.locationDisabledMessage;
    public static int locationDisabledTitle = string.locationDisabledTitle;
    public static int loggingTitle = string.loggingTitle;
    public static int metadataTitle = string.metadataTitle;
    public static int missing_license_name = string.missing_license_name;
    public static int nameRejectedMessage = string.nameRejectedMessage;
    public static int nameRejectedTitle = string.nameRejectedTitle;
    public static int networkTitle = string.networkTitle;
    public static int newAddressTitle = string.newAddressTitle;
    public static int noChannels = string.noChannels;
    public static int noDuration = string.noDuration;
    public static int nonEditableLabel = string.nonEditableLabel;
    public static int nothing_selected_message = string.nothing_selected_message;
    public static int nothing_selected_title = string.nothing_selected_title;
    public static int o = string.o;
    public static int ok = string.ok;
    public static int openSettings = string.openSettings;
    public static int overlayTitle = string.overlayTitle;
    public static int progressPercent = string.progressPercent;
    public static int progressTime = string.progressTime;
    /**
     * q reads R.string.dialog_negative, the resource whose name matches the literal
     * dialog_negative field; the confirm dialog's negative button uses the literal, not q.
     */
    public static int q = string.dialog_negative;
    public static int r0 = string.r0;
    /**
     * Three separate entries distinguished only by the digit in their names; nothing here maps a
     * quality number to one of them, so the caller must choose the field.
     */
    public static int recordQuality0Format = string.recordQuality0Format;
    public static int recordQuality1Format = string.recordQuality1Format;
    public static int recordQuality2Format = string.recordQuality2Format;
    public static int registrationTitle = string.registrationTitle;
    public static int remove_message = string.remove_message;
    public static int remove_title = string.remove_title;
    public static int s0 = string.s0;
    public static int save = string.save;
    public static int secondsValue = string.secondsValue;
    public static int selectChannel = string.selectChannel;
    public static int selected_count = string.selected_count;
    public static int sessionTitle = string.sessionTitle;
    public static int settingsTitle = string.settingsTitle;
    public static int singleFocus = string.singleFocus;
    public static int sizeGigabytes = string.sizeGigabytes;
    public static int sizeMegabytes = string.sizeMegabytes;
    public static int sizeMegabytesDecimal = string.sizeMegabytesDecimal;
    public static int statusCompleted = string.statusCompleted;
    public static int statusFailed = string.statusFailed;
    public static int statusPreflight = string.statusPreflight;
    public static int statusQueued = string.statusQueued;
    public static int statusStopped = string.statusStopped;
    public static int statusUploadFailed = string.statusUploadFailed;
    public static int stoppingService = string.stoppingService;
    public static int storage_usage = string.storage_usage;
    public static int t0 = string.t0;
    public static int totalSecondsValue = string.totalSecondsValue;
    public static int unsupportedProtocol = string.unsupportedProtocol;
    public static int uploads_title = string.uploads_title;
    public static int useAddress = string.useAddress;
    /**
     * v0 reads R.string.dialog_positive; the alert and confirm dialogs use the literal
     * dialog_positive field instead, so reassigning v0 changes neither.
     */
    public static int v0 = string.dialog_positive;
    public static int x0 = string.x0;
    public static int yes = string.yes;
    /**
     * OFFLINE_MESSAGE and ONLINE_MESSAGE are upper-case like constants but, as with every field
     * here, not final, so an assignment anywhere changes what later readers get.
     */
    public static int OFFLINE_MESSAGE = string.OFFLINE_MESSAGE;
    public static int ONLINE_MESSAGE = string.ONLINE_MESSAGE;
}
