package app.ui;

/**
 * String resource ids. Only the four named fields are used by SmartBaseActivity. The fields are
 * mutable statics, so assigning one changes every lookup through it.
 */
public abstract class Strings {
    // message of the confirm dialog
    public static int confirm_message = 2131755080;

    public static int string_2131755352 = 2131755352;

    // title format of the confirm dialog, takes the confirmed text
    public static int confirm_title = 2131755081;

    public static int string_2131755359 = 2131755359;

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

    public static int string_2131755351 = 2131755351;

}
