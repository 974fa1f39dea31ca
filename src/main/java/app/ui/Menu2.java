/*
 * Holds twenty-six literal ints named after their own values, followed by twenty-six layout
 * resource ids read from R.layout, all public static and non-final. The R-based fields are
 * resolved against the generated table at compile time. The literal ones are fixed numbers that do
 * not follow it.
 */
package app.ui;

import com.lu.smartHD.R;

public abstract class Menu2 {
    /**
     * The literal fields are not in one unbroken numeric run; gaps between values are kept as they
     * are, so look a field up by its exact name.
     */
    public static int menu_2131492892 = 2131492892;
    public static int menu_2131492893 = 2131492893;

    public static int menu_2131492894 = 2131492894;

    public static int menu_2131492895 = 2131492895;
    public static int menu_2131492897 = 2131492897;
    public static int menu_2131492900 = 2131492900;
    public static int menu_2131492902 = 2131492902;
    public static int menu_2131492904 = 2131492904;
    public static int menu_2131492906 = 2131492906;
    public static int menu_2131492923 = 2131492923;
    public static int menu_2131492929 = 2131492929;
    public static int menu_2131492944 = 2131492944;
    public static int menu_2131492990 = 2131492990;
    public static int menu_2131492991 = 2131492991;
    public static int menu_2131492992 = 2131492992;
    public static int menu_2131492994 = 2131492994;
    public static int menu_2131492995 = 2131492995;
    public static int menu_2131492996 = 2131492996;
    public static int menu_2131493001 = 2131493001;

    public static int menu_2131493002 = 2131493002;
    public static int menu_2131493003 = 2131493003;

    public static int menu_2131493004 = 2131493004;

    public static int menu_2131493022 = 2131493022;
    public static int menu_2131493023 = 2131493023;
    public static int menu_2131493024 = 2131493024;
    public static int menu_2131493025 = 2131493025;

    /**
     * Most names are camel-case forms of the underscored resource names (activityMain reads
     * activity_main). Some keep the underscore form, such as activity_uploads, so search by the R
     * name when tracing one.
     */
    public static int activityMain = R.layout.activity_main;
    public static int recordControls = R.layout.record_controls;
    public static int modeItem = R.layout.mode_item;
    public static int formatItem = R.layout.format_item;
    public static int qualityItem = R.layout.quality_item;
    public static int channelItem = R.layout.channel_item;
    public static int activity_uploads = R.layout.activity_uploads;
    /**
     * item_upload and uploadItem read two different layouts, item_upload and upload_item, so the
     * two fields are not interchangeable.
     */
    public static int item_upload = R.layout.item_upload;
    public static int uploadItem = R.layout.upload_item;
    public static int button_preference = R.layout.button_preference;
    public static int record_button = R.layout.record_button;
    public static int resolution_item = R.layout.resolution_item;
    public static int seekbar_dialog = R.layout.seekbar_dialog;
    public static int license_dialog = R.layout.license_dialog;
    public static int metadataDialog = R.layout.metadata_dialog;
    public static int activityBackendAddress = R.layout.activity_backend_address;
    public static int overlayActivity = R.layout.overlay_activity;
    public static int t = R.layout.t;
    public static int d = R.layout.d;
    public static int w = R.layout.w;
    public static int x = R.layout.x;
    public static int y = R.layout.y;
    public static int z = R.layout.z;
    public static int c = R.layout.c;
    public static int l = R.layout.l;
    /**
     * Each R.layout reference is checked at compile time, so removing or renaming a layout
     * resource breaks this class at the matching field.
     */
    public static int file_info = R.layout.file_info;
}
