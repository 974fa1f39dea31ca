/*
 * Declares adding and removing license send callbacks, plus setting one license state listener
 * under the name policy.
 */
package app.player;

import licensing.LicenseSendCallback;
import licensing.LicenseStateListener;

/**
 * Observer registry interface.
 */
public interface ObserverRegistry
{
    void addObserver(LicenseSendCallback observer);

    void removeObserver(LicenseSendCallback observer);

    void setPolicy(LicenseStateListener policy);

}
