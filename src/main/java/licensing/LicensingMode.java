package licensing;

import com.lu.smartHD.sdk.service.LiveUSdkService;

public enum LicensingMode {
    HUB("hub"),
    REST("rest"),
    UNDEFINED("undefined");

    public final String value;
    LicensingMode(String v) {
        value = v;
    }

    public static boolean isHub(LiveUSdkService service){
        // A missing setting defaults to "undefined", which matches neither mode.
        String licensingMode = service.getSettingOrDefault("licensingMode", UNDEFINED.value);
        return HUB.value.equals(licensingMode);
    }

    public static boolean isRest(LiveUSdkService service){
        String licensingMode = service.getSettingOrDefault("licensingMode", UNDEFINED.value);
        return REST.value.equals(licensingMode);
    }
}
