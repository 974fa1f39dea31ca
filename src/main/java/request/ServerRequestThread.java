package request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.server.ServerInterface;

import com.lu.smartHD.sdk.service.PreferenceSettings;

/**
 * Tells the backend whether the unit accepts ("true") or declines ("false") a "be first" event.
 */
public class ServerRequestThread extends Thread {

    private final Context context;
    private final String eventCode;
    private final String accept;

    public ServerRequestThread(Context context, String eventCode, String accept) {
        super("BeFirstRequest");
        this.context = context;
        this.eventCode = eventCode;
        this.accept = accept;
    }

    @Override
    public void run() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        ServerInterface.confirmFirstEvent(null, PreferenceSettings.getCompleteBossId(shared), eventCode, accept, shared);
    }
}
