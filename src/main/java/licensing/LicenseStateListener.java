/*
 * Told when a licence send succeeds and when the stored inventory name changes.
 */
package licensing;

public interface LicenseStateListener {
    void onLicenseActivated();
    void onInventoryNameChanged(String inventoryName);
}
