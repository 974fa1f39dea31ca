/*
 * Maps the hub's send result codes to a success flag and a message; only LICENSE_OK counts as
 * success.
 */
package licensing;

public enum LicenseResultCode {
    LICENSE_OK("0", true, "Device was licensed."),

    UNDEFINED_ERROR("1000", false, "Undefined error."),
    PIN_CODE_INVALID("1001", false, "PIN code invalid"),
    NO_LICENSE_AVAILABLE("1003", false, "No license available."),

    PRODUCT_TYPE_NOT_SUPPORTED("2003", false, "Product type not supported."),

    PIN_CODE_IS_EMPTY("3001", false, "PIN code is empty."),
    PIN_CODE_EXPIRED("3002", false, "PIN code expired");



    String code;
    boolean success;
    String message;

    LicenseResultCode(String code, boolean success, String message) {
        this.code = code;
        this.success = success;
        this.message = message;
    }


    /**
     * Matches the code text exactly, so "0" gives LICENSE_OK but " 0" or "00" do not. A null or
     * unknown code falls back to UNDEFINED_ERROR.
     */
    public static LicenseResultCode fromCode(String code) {
        LicenseResultCode[] results = values();
        for (LicenseResultCode result : results) {
            if (result.code.equals(code)) {
                return result;
            }
        }

        return UNDEFINED_ERROR;
    }
}
