/*
 * Registers the device with the licence server over REST using the stored regular or adhoc PIN,
 * and reports the server's verdict. run() executes on the manager's worker thread and calls the
 * matching ServerInterface register method. It feeds the raw reply to handleRestResponse, which
 * tells the LicenseCallback directly and the optional LicenseSendCallback through the handler.
 */
package licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.server.ServerInterface;

import com.lu.smartHD.sdk.service.PreferenceSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class RestLicenseSender implements Runnable {


    private Context context;
    LicenseCallback callback;
    boolean adhoc = false;
    Handler handler;
    LicenseSendCallback resultCallback;
    private SharedPreferences preferences;

    public RestLicenseSender(Context context, boolean adhoc, LicenseCallback callback, Handler handler, LicenseSendCallback resultCallback) {
        this.context = context;
        this.callback = callback;
        this.adhoc = adhoc;
        this.handler = handler;
        this.resultCallback = resultCallback;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * The observer runs on the handler's thread; with no observer, nothing is posted.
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

    /**
     * The three exception names mean the request failed, and they go to both callbacks as a failed
     * send with the name as message. A null reply throws here and, when called from run, ends up
     * as "Communication error".
     */
    public void handleRestResponse(String rest) {
        //check success


        if (rest.equals("UnknownHostException") || rest.equals("MalformedURLException") || rest.equals("IOException")) {

            //notify error in result
            this.callback.onLicenseSendResult(false, adhoc, rest);
            notifyResult(false, rest);
        } else {
            try {
                JSONObject jobject = new JSONObject(rest);
                // Only replies with "success" are reported, using the description of the first
                // entry in messages. Other replies, or a missing or empty messages array, produce
                // no result.
                if (jobject.has("success")) {
                    boolean success = jobject.getBoolean("success");
                    JSONArray jarray = jobject.getJSONArray("messages");
                    JSONObject obj = (JSONObject) jarray.get(0);
                    this.callback.onLicenseSendResult(success, adhoc, obj.getString("description"));
                    notifyResult(success,  obj.getString("description"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void run() {
        String pbossidcomplete = PreferenceSettings.getCompleteBossId(preferences);

        // Falls back to the complete boss id when no device name is stored; both values are sent.
        String deviceName = preferences.getString("deviceName", pbossidcomplete);

        // Stays null if the package lookup fails, and the registration still goes ahead.
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {

            e1.printStackTrace();
        }

        Logger.debug("LicensingManager","SendLicenceRunnable: isadhoc? REST DeviceName " + deviceName);

        Logger.debug("LicensingManager","SendLicenceRunnable: isadhoc?" + adhoc);
        try {
            String rest = "";

            if (adhoc) {
                rest = ServerInterface.registerAdhocMachine(preferences.getString("adhoc", ""), pbossidcomplete, deviceName,
                        "LU-Smart", version, preferences);

            } else {
                rest = ServerInterface.registerMachine(preferences.getString("licensing", ""), pbossidcomplete, deviceName,
                        "LU-Smart", version, preferences);
            }


            handleRestResponse(rest);
        } catch (Exception e) {
            // Any exception from the request or from handling its reply reaches only the observer,
            // as "Communication error".
            notifyResult(false, "Communication error");
        }

    }
}
