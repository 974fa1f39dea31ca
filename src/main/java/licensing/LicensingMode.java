package licensing;

import com.lu.smartHD.sdk.service.LiveUSdkService;

public enum LicensingMode {
    HUB("hub"),
    REST("rest"),
    UNDEFINED("undefined");

    public final String value;

    /**
     * Nothing writes "licensingMode"; without it the licence goes through the engine (hub), the
     * route the service always has.
     */
    private static final String DEFAULT = HUB.value;

    LicensingMode(String v) {
        value = v;
    }

    public static boolean isHub(LiveUSdkService service){
        String licensingMode = service.getSettingOrDefault("licensingMode", DEFAULT);
        return HUB.value.equals(licensingMode);
    }

    public static boolean isRest(LiveUSdkService service){
        String licensingMode = service.getSettingOrDefault("licensingMode", DEFAULT);
        return REST.value.equals(licensingMode);
    }

    /** A licence is checked only when one of the two routes is set. */
    public static boolean isManaged(LiveUSdkService service){
        return isHub(service) || isRest(service);
    }
}
