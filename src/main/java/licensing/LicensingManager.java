/*
 * Holds the licence state, sends checks and PIN sends to the hub or REST path chosen by
 * LicensingMode, and turns their callbacks into connection states. Work runs on workerThread. Each
 * check also arms a 60-second fallback on recheckThread, which decides from the stored
 * "previousLicenseStatus" unless an OK, will-expire or expired report cancels it first. Results
 * update licensed, the stored flag and profile, the StateMachine and the LicenseStateListener.
 * These callbacks may therefore run on the worker thread, the recheck thread or whichever thread
 * delivers hub replies.
 */
package licensing;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import app.player.ObserverRegistry;

import com.lu.smartHD.sdk.pushnotifications.RegistrationIntentService;
import com.lu.smartHD.sdk.python.PythonControl;
import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.LiveUSdkService;
import com.lu.smartHD.sdk.service.StateMachine;

import app.log.Logger;

public class LicensingManager implements LicenseCallback, ObserverRegistry {


    static class LicenseWorkerThread extends HandlerThread {

        Handler handler;

        LicenseWorkerThread(){
            super("BackgroundLicenceThread");
            start();
            handler = new Handler(getLooper());
        }


        void removeTask(Runnable task){
            handler.removeCallbacks(task);
        }

        void postTask(Runnable task){
            handler.post(task);
        }

        void postTaskDelayed(Runnable task, long millis){
            handler.postDelayed(task, millis);
        }
    }

    private LiveUSdkService service;
    private StateMachine statusReporter;
    private LicenseStateListener listener;

    private LicenseWorkerThread workerThread;
    private LicenseWorkerThread recheckThread;
    private Handler handler;
    private HubLicenseSender hubLicenseSender;

    private HubLicenseChecker hubLicenseChecker;

    /**
     * Starts as "undefined" and holds the last profile from onProfileChanged; onLicenseOk stores
     * it as userProfileIdentifier.
     */
    private String userProfile = LicenseType.UNDEFINED.aliases[0];

    private boolean licensed;

    private boolean sendInProgress;


    public LicensingManager(LiveUSdkService service, StateMachine statusReporter, LicenseStateListener listener) {
        this.service = service;
        this.statusReporter = statusReporter;
        this.listener = listener;

        // The no-argument Handler binds to the constructing thread's Looper, so the manager must
        // be built on a thread that has one. Senders post observer results to it.
        handler = new Handler();
        workerThread = new LicenseWorkerThread();
        recheckThread = new LicenseWorkerThread();
    }

    /**
     * Runs on recheckThread 60 s after a check, unless an OK, will-expire or expired report has
     * cancelled it.
     */
    private Runnable recheckTask  = new Runnable() {
        @Override
        public void run() {
            // Reads the stored status, so only a last check that found a licence counts.
            if(service.hasKey("previousLicenseStatus")){
                onLicenseOk();
            } else {
                onLicenseExpired();
            }
        }
    };

    /**
     * Each check posts another copy of recheckTask; removeCallbacks drops every pending copy at
     * once.
     */
    private void cancelRecheck(){
        recheckThread.removeTask(recheckTask);
    }

    private void scheduleRecheck(){
        recheckThread.postTaskDelayed(recheckTask, 60000);
    }

    @Override
    public void addObserver(LicenseSendCallback observer) {
        // Starts a regular (non-adhoc) PIN send, and the observer only receives its result. If
        // neither mode matches, nothing is sent and the observer is never called.
        if (LicensingMode.isHub(service)) {
            Logger.debug("LicensingManager", "send License via HUB");
            // Kept so handleHubSendResponse can route the hub's answer to this send; a newer send
            // replaces it.
            hubLicenseSender = new HubLicenseSender(service, false, this, handler, observer);
            workerThread.postTask(hubLicenseSender);

        } else if (LicensingMode.isRest(service)) {
            Logger.debug("LicensingManager", "send License via REST");
            workerThread.postTask(new RestLicenseSender(service, false, this, handler, observer));
        }
    }

    @Override
    public void onLicenseSendResult(boolean response, boolean adhoc, String message) {

        Logger.info("LicensingManager", " onLicenseExpired" + response + " = " + message);

        // A failed send is only logged here, because the sender reports it to its own observer.
        if(response ) {
            sendInProgress = false;
            service.putString2("KEY_activeChannelIdentifier", "");
            service.setFlag("previousLicenseStatus", false);
            Logger.info("LicensingManager", " checkLicense onLicenseSendResponse");
            // Clears the stored status and starts a fresh check, which also arms the recheck. The
            // new state comes from that check's callbacks.
            checkLicense(null);
            //launch reg intent service
            Intent regIntent = new Intent(service, RegistrationIntentService.class);
            service.startService(regIntent);


            //set PythonControl deviceNAme
            String deviceName = service.getString("deviceName");
            PythonControl.getInstance().setDeviceName(deviceName);
            listener.onLicenseActivated();

        }
    }

    @Override
    public void onLicenseExpired() {


        Logger.debug("LicensingManager", "onLicenseExpired " + sendInProgress);
        // While a send is marked in progress, an expiry report starts a regular PIN send with no
        // observer instead of changing state.
        if (sendInProgress) {
            addObserver(null);
            return;

        }
        licensed = false;

        // Expiry, will-expire and OK reports each cancel the pending recheck, so it cannot
        // overwrite their answer later.
        cancelRecheck();
        service.setFlag("previousLicenseStatus", false);

        Logger.info("LicensingManager", "on license Expired");
        statusReporter.setState(ConnectionState.ONLINE_NO_LICENSE);


        onInventoryNameChanged("");

    }

    @Override
    public void onLicenseWillExpire(String info) {
        Logger.debug("LicensingManager"," on license will Expire" + info);
        licensed = true;
        cancelRecheck();

        service.setFlag("previousLicenseStatus", true);

        statusReporter.setState(ConnectionState.READY);

    }

    @Override
    public void onLicenseOk() {

        Logger.debug("LicensingManager"," on license ok - profile " + userProfile);
        licensed = true;
        cancelRecheck();

        service.setFlag("previousLicenseStatus", true);

        service.putString2("userProfileIdentifier", userProfile);



        statusReporter.setState(ConnectionState.READY);


    }

    @Override
    public void removeObserver(LicenseSendCallback observer) {

        if (LicensingMode.isHub(service)) {
            Logger.debug("LicensingManager", "sendAdhoc License via HUB");
            // Starts an adhoc PIN send with the observer receiving the result. If neither mode
            // matches, nothing happens.
            hubLicenseSender = new HubLicenseSender(service, true, this, handler, observer);
            workerThread.postTask(hubLicenseSender);
        } else if (LicensingMode.isRest(service)) {
            Logger.debug("LicensingManager", "sendAdhoc License via REST");
            workerThread.postTask(new RestLicenseSender(service, true, this, handler, observer));
        }
    }

    @Override
    public void onLicenseError(String error) {
        Logger.info("LicensingManager", " on license error" + error);
        if (error.equals("no connection")) {
            // With no connection, the state falls back on whether "previousLicenseStatus" exists:
            // present gives READY, absent gives OFFLINE. Any other error, such as "IOException",
            // gives OFFLINE. Errors do not cancel the recheck.
            licensed = !(!service.hasKey("previousLicenseStatus"));

            statusReporter.setState((licensed ? ConnectionState.READY : ConnectionState.OFFLINE));
        }

        else {
            licensed = false;
            statusReporter.setState(ConnectionState.OFFLINE);
        }
    }


    @Override
    public void onProfileChanged(String profile) {
        // Takes effect at the next onLicenseOk, which stores it; the hub checker calls this just
        // before onLicenseOk.
        userProfile = profile;
        service.drainQueue();
    }

    @Override
    public void onInventoryNameChanged(String inventoryName) {
        Logger.debug("LicensingManager", "onInventoryNameChanged " + inventoryName);
        service.putString2("inventoryName", inventoryName);
        listener.onInventoryNameChanged(inventoryName);
    }

    /**
     * Posts one check for the active mode, then always schedules the recheck. If no mode matches,
     * recheckTask alone decides from the stored status.
     */
    public void checkLicense(LicenseCheckCallback callback){
        if (LicensingMode.isHub(service)) {
            Logger.debug("LicensingManager", "check license via HUB");
            hubLicenseChecker = new HubLicenseChecker(this, handler,callback);
            workerThread.postTask(hubLicenseChecker);

        } else if (LicensingMode.isRest(service)) {
            Logger.debug("LicensingManager", "check license via REST");
            workerThread.postTask(new RestLicenseChecker(service, this, handler, callback));
        }

        scheduleRecheck();
    }

    public boolean isLicensed() {
        return licensed;
    }

    /**
     * Must follow a hub-mode checkLicense, since only that sets hubLicenseChecker. The reply goes
     * to the checker from the latest check.
     */
    public void handleHubCheckResponse(String body){
        hubLicenseChecker.handleHubResponse(body);
    }

    /**
     * Goes to the sender from the latest hub-mode addObserver or removeObserver, which must have
     * run first.
     */
    public void handleHubSendResponse(String body) {
        hubLicenseSender.handleHubResponse(body);
    }

    @Override
    public void setPolicy(LicenseStateListener policy) {
        listener = policy;
    }

    public void clearLicensed() {
        licensed = false;
    }

}
