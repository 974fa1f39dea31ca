package licensing;

/**
 * Passed along with a licence check by whoever asked for it.
 */
public interface LicenseCheckCallback {
}
