/*
 * Launch screen that checks the permission set for the running Android version, requests what is
 * missing, starts the service once the permissions are granted, and then waits off the main thread
 * for the service to connect before opening MainActivity. In onCreate the permission check sets
 * serviceRequested, which decides whether the base onStart starts the service.
 * requestRequiredPermissions then either launches the wait at once or asks the system. The
 * permission result starts the service and the wait, or sends the user to app settings; onRestart
 * repeats the check on return. The deep link and the result of importing a shared file are passed
 * to MainActivity in its intent.
 */
package com.lu.smartHD;

import app.events.Callback;
import manager.UiManager;
import permissions.PermissionHelper;
import app.ui.Menu2;
import app.ui.Strings;
import app.log.Logger;

import android.Manifest;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lu.smartHD.pushnotifications.GcmBroadcastReceiver;

public class SplashScreenActivity extends BaseActivity {

    @Override
    protected Callback getDefaultCallbacks() {
        // Returning null means the base class registers no callbacks, so service popups and
        // messages are not shown on this screen.
        return null;
    }


    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        Logger.debug(logTag, "on sdk service bound");
        // On bind, the screen registers with UiManager and sets the service shutdown timer to
        // serviceTimeoutMs (30000 ms).
        UiManager.getInstance().register("BaseActivity", this, sdkService, false, false);
        sdkService.setShutdownTimer(serviceTimeoutMs);

    }

    private final String logTag = "LuSplash";

    private final int splashDelayMs = 1000;
    /**
     * Longest possible wait: 1000 ms plus 20 retries of 3000 ms, which is 61000 ms before
     * MainActivity opens anyway.
     */
    private final int retryDelayMs = 3000;

    private final int serviceTimeoutMs = 30000;

    /**
     * doInBackground waits off the main thread; onPostExecute runs on the main thread and opens
     * the next screen. The result is always null.
     */
    class SplashTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // do background work here
            return waitForService();

        }

        @Override
        protected void onPostExecute(Void result) {
            // do UI work here
            openMainActivity(result);
        }
    }


	// Sleep for a second, then wait for the sdk before MainActivity is opened.

    protected Void waitForService(Void... params) {
        try {
            Thread.sleep(splashDelayMs);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        //wait until sdk connected or the retries run out.
        int i = 0;
        // Reads sdkService, which is set on the main thread, and ends as soon as the service
        // reports it is connected. Example: connected after the second retry means about 1000 + 2
        // × 3000 = 7000 ms.
        while (sdkService ==null || (!sdkService.isConnected()) )
        {

            if (i == 20)
            {
                break;
            }
            try {
                Thread.sleep(retryDelayMs);
                i++;
            } catch (InterruptedException e1) {
                // An interrupted sleep does not count as a retry, so i is not increased.
                e1.printStackTrace();
            }
        }
        return  null;
    }

    protected void openMainActivity(Void result) {

        // Result: 1 when the shared file was imported, -1 when the import was refused, and 0 when
        // there was no send action or no bound service.
        int value=handleSharedFile();
        Intent intent = new Intent(this, MainActivity.class);
        // Notification extras are copied only for an intent marked as coming from a notification;
        // the file result and deep link are put after them.
        if (getIntent().getBooleanExtra(GcmBroadcastReceiver.notificationReceivedKey, false))
        {
            intent.putExtras(getIntent().getExtras());
        }
        intent.putExtra("has_extra_file_key",value);
        intent.putExtra("firebase_deeplink",deepLinkUrl);
        startActivity(intent);

        // Finishing removes the splash screen, so back from MainActivity does not return here.
        finish();

    }

    public int handleSharedFile()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Logger.debug(logTag, " action  " + action + " type " + type);
        // Only a single-item ACTION_SEND is handled; any other action returns 0.
        if (Intent.ACTION_SEND.equals(action)) {
            // Handle a single shared file
            Uri extraUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Logger.debug(logTag, " extraUri  " + extraUri);
            if (sdkService != null)
            {
                if (!sdkService.importUri(extraUri))
                {
                    return -1;
                }else{
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * The pre-S set asks for storage and BLUETOOTH; the S+ set below asks for BLUETOOTH_CONNECT
     * instead and drops storage.
     */
    private static final String[] requiredPermissions = new String[] { Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] requiredPermissionsAndroid12 = new String[] { Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    @Override
    public void onBackPressed() {
        // back is ignored on the splash screen
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Menu2.t);
        Log.d(logTag, "onCreate called");
        handleDeepLink(getIntent()); // Handle deep link
        //  check permissions
        serviceRequested = hasRequiredPermissions();
        // With everything granted, the wait starts now and the base onStart starts the service.
        // Otherwise both wait for the permission result.
        requestRequiredPermissions();

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // These two lines only log the memory classes.
        Log.d("XXX", "dalvik.vm.heapgrowthlimit: " + am.getMemoryClass());
        Log.d("XXX", "dalvik.vm.heapsize: " + am.getLargeMemoryClass());

    }
    /**
     * Stays null when the intent carries no data URI and is passed to MainActivity as it is.
     */
    String deepLinkUrl=null;
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets handleSharedFile and openMainActivity read the latest one.
        setIntent(intent); // store new intent
        handleDeepLink(intent); // Handle deep link in onNewIntent
    }

    private void handleDeepLink(Intent intent) {
        Log.d(logTag, "handleDeepLink called");
        if (intent == null) return;

        Uri data = intent.getData();
        if (data != null){
           // String.replace swaps every occurrence of the custom-scheme prefix for the https
           // prefix and leaves the rest of the URI unchanged.
           deepLinkUrl=data.toString().replace("lusmartapp://", "https://");
        // commit writes synchronously; its result is only logged.
        boolean ret = PreferenceManager.getDefaultSharedPreferences(this).edit().putString("firebase_deeplink", deepLinkUrl).commit();
          // Handle deep link
          Log.d("DeepLink", "Full URI received: " + data +" = "+ ret);
          System.out.println("DeepLINK= "+ deepLinkUrl);
        }

    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code passed in requestRequiredPermissions.
        if (requestCode == 101) {
            boolean allPermitted = true;
            // Stays 0 unless fine location is granted, which sets 2; the value goes to the service
            // as its location setting.
            int gpsStatus = 0;
            // Handle permission result
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(logTag, "Permission granted for " + permission);
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        gpsStatus = 2;
                    }
                } else {
                    Logger.debug(logTag, "Permission denied for " + permission);
                    // Only a denied camera, audio or bluetooth permission blocks the launch; a
                    // denied storage or location permission does not.
                    if (permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.RECORD_AUDIO) ||
                            permission.equals(Manifest.permission.BLUETOOTH_CONNECT)|| permission.equals(Manifest.permission.BLUETOOTH)) {
                        allPermitted=false;
                    }
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // don't fail for OPTIONAL permission
                        Logger.debug(logTag, "Optional Location permission denied, will continue without location features.");
                    }
                }

            }
            if (allPermitted)
            {
                // startSdkService also sets serviceRequested, so the later onStop unbinds.
                startSdkService(gpsStatus);
                launchAfterSplash();
            }
            else
            {
                // The dialog cannot be cancelled and its only button opens app settings; onRestart
                // checks the permissions again on return.
                new AlertDialog.Builder(SplashScreenActivity.this)
                        .setTitle(Strings.c)
                        .setMessage(Strings.x0)
                        .setCancelable(false)
                        .setPositiveButton(Strings.o, (dialog, id) -> onPermissionDialogClick(dialog, id))
                        .show();
            }
        }
    }

    private void onPermissionDialogClick(DialogInterface dialog, int id) {
        openAppSettings();
    }

    private void openAppSettings() {
        Intent intent =
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    private SplashTask splashTask;

    private void launchAfterSplash() {
        // Prevents a second wait while one is pending or running, for example when onRestart
        // follows a granted request.
        if (splashTask != null && splashTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        SplashTask task = new SplashScreenActivity.SplashTask();
        splashTask = task;
        task.execute();
    }

    private void requestRequiredPermissions() {
        if(serviceRequested){
            //we have all required permissions.
            launchAfterSplash();
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PermissionHelper.requestPermissions(SplashScreenActivity.this, requiredPermissionsAndroid12,
                        101);

            } else {
                PermissionHelper.requestPermissions(SplashScreenActivity.this, requiredPermissions,
                        101);
            }
        }
    }

    private boolean hasRequiredPermissions() {
        String[] permissions = requiredPermissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = requiredPermissionsAndroid12;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(SplashScreenActivity.this, permission) ==
                    PackageManager.PERMISSION_DENIED) {
                Logger.debug("LuSplash", " no " + permission);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(logTag, "on Restart Call");
        // Because the base onStart runs after onRestart, a true result here also posts the service
        // start there.
        serviceRequested = hasRequiredPermissions();
        requestRequiredPermissions();
    }
}
