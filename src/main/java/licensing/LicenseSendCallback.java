/*
 * Reports one licence send's outcome; adhoc tells which PIN was sent.
 */
package licensing;

public interface LicenseSendCallback {
    void onLicenseResult(boolean success, boolean adhoc, String message);
}
