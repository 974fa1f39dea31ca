/*
 * Queries the licence server over REST and sorts the answer into error, expired, will-expire or OK
 * callbacks. run() executes on the manager's worker thread. It fetches the status for the complete
 * boss id and passes the raw string to handleRestResponse, so every callback runs on that worker
 * thread.
 */
package licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.server.ServerInterface;

import com.lu.smartHD.sdk.service.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class RestLicenseChecker implements Runnable {


    private String deviceId;
    private LicenseCallback callback;
    private Handler handler;

    private SharedPreferences preferences;

    public RestLicenseChecker(Context context, LicenseCallback callback, Handler handler, LicenseCheckCallback callback2) {
        this.callback = callback;
        this.handler = handler;

        preferences =  PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void handleRestResponse(String rest) {
        Logger.debug("RESTRunnable", "onLicenseExpired" + rest);

        // A null reply is reported as "no connection", which the manager answers from the stored
        // previous status. The three exception names are passed on as errors, which the manager
        // treats as OFFLINE.
        if (rest != null) {
            if (rest.equals("UnknownHostException") || rest.equals("MalformedURLException") || rest.equals("IOException")) {

                //notify error in result
                this.callback.onLicenseError(rest);
                return;
            }
            try {
                JSONObject jobject = new JSONObject(rest);
                Logger.debug("RESTRunnable jobject", "onLicenseExpired" + rest);
                // An empty object counts as expired, while an object without "license" triggers no
                // callback at all.
                if (jobject.length() > 0) {
                    if (jobject.has("license")) {
                        JSONObject license = jobject.getJSONObject("license");
                        int licRemainingDays = license.getInt("remainingDays");
                        // The adhoc object and its remainingHours are required whenever license is
                        // present. If either is missing, the JSONException stops parsing here,
                        // before any callback.
                        JSONObject adhoc = jobject.getJSONObject("adhoc");
                        int adhocRemainingHours = adhoc.getInt("remainingHours");

                        String message = "";

                        String extraInfo = "";
                        String extraInfoPin = "";
                        if (license.has("inventoryName")) {
                            extraInfo = license.getString("inventoryName");
                            // The inventory name is reported before the state callback below.
                            callback.onInventoryNameChanged(extraInfo);

                        }
                        if (license.has("groupName")) {
                            extraInfoPin = license.getString("groupName");
                        }

                        //check licence variants
                        if (licRemainingDays < 30 && licRemainingDays > 0) {
                            //no inventoryName
                            if (extraInfo.length() == 0) {
                                message = "License will expire in " + licRemainingDays + " days";
                            } else {
                                //has inventoryname
                                message = "License will expire in " + licRemainingDays + " days ( " + extraInfo + " )";
                            }
                            // Days from 1 to 29 win over any adhoc hours. For example, 12 days
                            // gives "License will expire in 12 days", with the inventory name
                            // appended in brackets when present.
                            callback.onLicenseWillExpire(message);
                        } else {
                            // Reached with days of 30 or more, or 0 or below. Hours from 1 to 4
                            // give an adhoc warning, so 45 days and 3 hours still warns. Otherwise
                            // 30+ days or any adhoc time is OK, as with 0 days and 10 hours.
                            if (licRemainingDays >= 30 || adhocRemainingHours > 0) {
                                if (adhocRemainingHours > 0 && adhocRemainingHours < 5) {
                                    if (extraInfo.length() == 0 && extraInfoPin.length() == 0) {
                                        message = "Adhoc will expire in " + adhocRemainingHours + " hours";
                                    } else {
                                        message = "Adhoc will expire in " + adhocRemainingHours + " hours hours ( " + extraInfo + ", " + extraInfoPin + " )";
                                    }
                                    callback.onLicenseWillExpire(message);
                                } else {
                                    callback.onLicenseOk();
                                }
                            } else {
                                // Here days and adhoc hours are both 0 or below, for example -3
                                // days and 0 hours, so the licence has expired.
                                if (licRemainingDays <= 0) {
                                    callback.onLicenseExpired();
                                }
                            }

                        }
                    }
                } else {
                    callback.onLicenseExpired();
                }
            } catch (JSONException e) {
                // A malformed reply only logs its stack trace, and the manager's pending recheck
                // then settles the state.
                e.printStackTrace();
            }
        } else {
            //no internet
            this.callback.onLicenseError("no connection");
        }
    }

    @Override
    public void run() {

        deviceId = PreferenceSettings.getCompleteBossId(preferences);
        String rest = ServerInterface.queryLicense(deviceId,preferences);

        handleRestResponse(rest);

    }
}
