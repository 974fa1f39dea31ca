/*
 * Groups public static, non-final int values into two sets, so any code may reassign them; no
 * value appears twice across both sets.
 */
package resources;

public abstract class ViewIds {

    /**
     * Values rise by one from viewIdA to viewIdG, from viewIdH to viewIdP and from viewIdQ to
     * viewIdS, with gaps between those runs.
     */
    public static int viewIdA = 2131296297;
    public static int viewIdB = 2131296298;
    public static int viewIdC = 2131296299;
    public static int viewIdD = 2131296300;
    public static int viewIdE = 2131296301;
    public static int viewIdF = 2131296302;
    public static int viewIdG = 2131296303;
    public static int viewIdH = 2131296874;
    public static int viewIdI = 2131296875;
    public static int viewIdJ = 2131296876;
    public static int viewIdK = 2131296877;
    public static int viewIdL = 2131296878;
    public static int viewIdM = 2131296879;
    public static int viewIdN = 2131296880;
    public static int viewIdO = 2131296881;
    public static int viewIdP = 2131296882;
    public static int viewIdQ = 2131296884;
    public static int viewIdR = 2131296885;
    public static int viewIdS = 2131296886;

    /**
     * resIdA through resIdZ rise by one and end just below viewIdA, so each value here is smaller
     * than every value in the first set.
     */
    public static int resIdA = 2131296271;
    public static int resIdB = 2131296272;
    public static int resIdC = 2131296273;
    public static int resIdD = 2131296274;
    public static int resIdE = 2131296275;
    public static int resIdF = 2131296276;
    public static int resIdG = 2131296277;
    public static int resIdH = 2131296278;
    public static int resIdI = 2131296279;
    public static int resIdJ = 2131296280;
    public static int resIdK = 2131296281;
    public static int resIdL = 2131296282;
    public static int resIdM = 2131296283;
    public static int resIdN = 2131296284;
    public static int resIdO = 2131296285;
    public static int resIdP = 2131296286;
    public static int resIdQ = 2131296287;
    public static int resIdR = 2131296288;
    public static int resIdS = 2131296289;
    public static int resIdT = 2131296290;
    public static int resIdU = 2131296291;
    public static int resIdV = 2131296292;
    public static int resIdW = 2131296293;
    public static int resIdX = 2131296294;
    public static int resIdY = 2131296295;
    public static int resIdZ = 2131296296;
}
