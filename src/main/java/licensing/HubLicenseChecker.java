/*
 * Requests the hub licence status and turns the hub's reply into licence callbacks. run() only
 * asks PythonControl for the status. The reply arrives separately through handleHubResponse, which
 * parses it and reports expiry, profile, inventory name or a valid licence to the LicenseCallback.
 */
package licensing;

import android.os.Handler;

import com.lu.smartHD.sdk.python.PythonControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class HubLicenseChecker implements Runnable {


    private LicenseCallback callback;
    private Handler handler;

    HubLicenseChecker(LicenseCallback callback, Handler handler, LicenseCheckCallback callback2) {
        this.callback = callback;
        this.handler = handler;
    }

    void handleHubResponse(String body) {
        Logger.debug("HUBRunnable", "onLicenseExpired" + body);
        // Drops everything up to the first colon, so "status:[...]" gives "[...]". With no colon,
        // indexOf returns -1 and the whole body is kept.
        String bodyClean = body.substring(body.indexOf(":") + 1);
        if ("null".equals(bodyClean)) {
            callback.onLicenseExpired();
        } else {
            try {
                JSONArray array = new JSONArray(bodyClean);
                if (array.length() > 0) {
                    // Only the last entry counts. Its type goes to onProfileChanged before
                    // onLicenseOk, so the new profile is in place when the OK state stores it.
                    JSONObject arrayObject = array.getJSONObject(array.length() - 1);
                    if (arrayObject != null) {
                        if (arrayObject.has("inventoryName")) {
                            String extraInfo = arrayObject.getString("inventoryName");
                            callback.onInventoryNameChanged(extraInfo);
                        }
                        if (arrayObject.has("type")) {
                            callback.onProfileChanged(arrayObject.getString("type"));
                        }
                        callback.onLicenseOk();
                    }
                } else {
                    callback.onLicenseExpired();
                }
            } catch (JSONException e) {
                // A reply that is not a JSON array of objects ends here with no callback, leaving
                // the state to the manager's delayed recheck.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        if (PythonControl.getInstance() != null) {
            PythonControl.getInstance().requestLicenseStatus();
        }
    }
}
