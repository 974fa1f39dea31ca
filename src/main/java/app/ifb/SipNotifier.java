/*
 * Runs a thread that polls the SIP client's call info and turns STATUS entries into listener
 * callbacks, so those callbacks run on this thread. A poll that returns nothing is followed by a
 * 50 ms sleep; text is dispatched at once and polled again. Polling ends once stopNotifier sets
 * the flag or an exception escapes the loop.
 */
package app.ifb;

import app.sip.VoipClient;
import app.log.Logger;

public class SipNotifier extends Thread {

    private Listener listener;

    private VoipClient sipClient = null;
    private boolean stopped = false;

    /**
     * Registeration listener can be used to receive registration events
     */
    public interface Listener {
        void onRegistered();

        void onDeregistered();

        void onCallConnected();

        void onCallDisconnected();
    }


    SipNotifier(VoipClient sipClient, Listener listener) {
        this.sipClient = sipClient;
        this.listener = listener;
    }

    /**
     * Entries split on ',NEOL \n', fields on commas, and the third field picks the callback:
     * 'STATUS,1,Registered,NEOL \nSTATUS,1,CallConnect' fires onRegistered, then onCallConnected.
     * A STATUS entry with fewer than three fields throws out to run, ending polling.
     */
    private void dispatchNotifications(String info) {
        if (info == null || info.length() < 1) {
            return;
        }
        String[] notificaitionArray = info.split(",NEOL \n");
        for (int i = 0; i < notificaitionArray.length; i++) {
            String notificationString = notificaitionArray[i];
            String[] stringSections = notificationString.split(",");
            Logger.debug("IfbManager_SIPN", "--- not array: " + notificationString);
            if (stringSections[0].equals("STATUS")) {
                if (stringSections[2].equals("Registered")) {
                    Logger.debug("IfbManager_SIPN", "--- dup Registered");
                    listener.onRegistered();
                } else if (stringSections[2].contains("No response")) {
                    Logger.debug("IfbManager_SIPN", "--- dup NotRegistered");
                    listener.onDeregistered();
                } else if (stringSections[2].equals("CallConnect")) {
                    Logger.debug("IfbManager_SIPN", "--- dup CallConnect");
                    listener.onCallConnected();
                } else if (stringSections[2].equals("CallDisconnect")) {
                    Logger.debug("IfbManager_SIPN", "--- dup CallDisconnect");
                    listener.onCallDisconnected();
                }
            }
        }
    }

    /**
     * Returns false when the thread cannot start, such as on a second call.
     */
    public boolean startNotifier() {
        try {
            start();
            return true;
        } catch (Exception e) {
            Logger.debug("IfbManager_SIPN", "Failed to load SipNotificaitonsThread");
            return false;
        }
    }

    /**
     * Seen at the next loop check, after any getCallInfo in progress returns.
     */
    public void stopNotifier() {
        stopped = true;
    }

    /**
     * Polls the SIP client for notifications until stopped
     */
    @Override
    public void run() {
        String getNotificationsString;
        try {
            while (true) {
                if (stopped) {
                    break;
                }
                // A null result throws on length() and ends the thread.
                getNotificationsString = sipClient.getCallInfo();
                if (getNotificationsString.length() > 0) {
                    dispatchNotifications(getNotificationsString);
                } else {
                    Thread.sleep(50);
                }
            }

        } catch (Exception e) {
            if (!stopped) {
                Logger.debug("IfbManager_SIPN", e.toString());
            }
        }
    }
}
