/*
 * Receives licence outcomes from the hub and REST checkers and senders; LicensingManager
 * implements it to update its state.
 */
package licensing;

public interface LicenseCallback {

    void onLicenseSendResult(boolean success, boolean isadhoc, String response);

    void onLicenseExpired();

    void onLicenseWillExpire(String msg);

    void onLicenseOk();

    void onLicenseError(String error);

    void onProfileChanged(String profile);

    void onInventoryNameChanged(String inventoryName);
}
