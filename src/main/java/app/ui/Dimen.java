/*
 * Holds seven literal ints named after their own values, then six menu resource ids read from
 * R.menu. All are public static non-final fields that callers read by name, so an assignment
 * anywhere changes what every later reader gets.
 */
package app.ui;

import com.lu.smartHD.R;

public abstract class Dimen {
    public static int dimen_2131558401 = 2131558401;
    public static int dimen_2131558402 = 2131558402;
    public static int dimen_2131558403 = 2131558403;
    public static int dimen_2131558404 = 2131558404;
    public static int dimen_2131558406 = 2131558406;
    public static int dimen_2131558407 = 2131558407;
    public static int dimen_2131558408 = 2131558408;

    /**
     * Every R-based field below resolves to an R.menu entry, so each can be used wherever a menu
     * resource id is expected.
     */
    public static int menu_uploads = R.menu.menu_uploads;
    public static int menu_uploads_land = R.menu.menu_uploads_land;
    public static int c = R.menu.c;
    /**
     * Field names are camel-case forms of the underscored resource names (backendAddressMenu reads
     * backend_address_menu), so search by the R name when tracing a menu.
     */
    public static int backendAddressMenu = R.menu.backend_address_menu;
    public static int overlayMenu = R.menu.overlay_menu;
    public static int addOverlayMenu = R.menu.add_overlay_menu;
}
