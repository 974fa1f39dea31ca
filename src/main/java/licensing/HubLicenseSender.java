/*
 * Sends a regular or adhoc licence PIN to the hub and reports the hub's result code. run() builds
 * a JSON request from the device name, stored PIN and app version on the manager's worker thread,
 * then hands it to PythonControl. The hub's answer later reaches handleHubResponse, which tells
 * the LicenseCallback directly and the optional LicenseSendCallback through the handler.
 */
package licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.lu.smartHD.sdk.python.PythonControl;
import com.lu.smartHD.sdk.service.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class HubLicenseSender implements Runnable {


    private Context context;
    LicenseCallback callback;
    boolean adhoc = false;
    Handler handler;
    LicenseSendCallback resultCallback;
    private SharedPreferences preferences;

    public HubLicenseSender(Context context, boolean adhoc, LicenseCallback callback, Handler handler, LicenseSendCallback resultCallback) {
        this.context = context;
        this.callback = callback;
        this.adhoc = adhoc;
        this.handler = handler;
        this.resultCallback = resultCallback;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

    }


    /**
     * If the package lookup in run failed, version is null, and org.json then leaves the
     * liveuVersion key out instead of writing a null value.
     */
    private String buildRequestJson(String pbossidComplete, String pninCode, String version) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", pbossidComplete);
            json.put("pinCode", pninCode);
            json.put("product", "LU-Smart");
            json.put("liveuVersion", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    /**
     * Posts to handler, so the observer runs on the handler's thread. A null observer skips the
     * post.
     */
    private void notifyResult( final boolean success, final  String message){
        if(resultCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resultCallback.onLicenseResult(success, adhoc, message);
                }
            });
        }
    }

    public void handleHubResponse(String body) {
        //raw response code
        LicenseResultCode result = LicenseResultCode.fromCode(body);

        // The body is the bare result code: "1001" maps to PIN_CODE_INVALID (false, "PIN code
        // invalid"), and any unknown code, null included, becomes UNDEFINED_ERROR. The
        // LicenseCallback is called on the calling thread, while the observer is called later via
        // the handler.
        callback.onLicenseSendResult(result.success, adhoc, result.message);
        notifyResult(result.success, result.message);


    }

    @Override
    public void run() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Read only for logging. The request uses deviceNameKey, which falls back to the complete
        // boss id when no device name is stored.
        String deviceName = pref.getString("deviceName", null);

        String pbossidcomplete = PreferenceSettings.getCompleteBossId(preferences);

        String deviceNameKey = preferences.getString("deviceName", pbossidcomplete);


        String version = null;
         try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
         } catch (PackageManager.NameNotFoundException e1) {

             e1.printStackTrace();
         }
        Logger.debug("LicensingManager","SendLicenceRunnable: isadhoc?" + adhoc);
        Logger.debug("LicensingManager","SendLicenceRunnable: isadhoc? HUB DeviceName " + deviceName);
        try {
            String pinCode = "";
            // The adhoc flag picks both the stored PIN key and the send mode passed to
            // PythonControl.
            if (adhoc) {
                pinCode = preferences.getString("adhoc", "");
            } else {
                pinCode = preferences.getString("licensing", "");
            }

            PythonControl.getInstance().sendLicense(adhoc,
                    buildRequestJson(
                            deviceNameKey,
                            pinCode,
                            version));

        } catch (Exception e) {
            // Any exception while reading the PIN or sending, including a missing PythonControl
            // instance, reaches only the observer, as "Communication error"; the LicenseCallback
            // is not called.
            notifyResult(false, "Communication error");
        }

    }
}
