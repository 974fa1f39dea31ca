package app.ui;

/**
 * Menu resource ids as int constants, not final.
 */
public abstract class Menu2 {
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
}
