/*
 * Produces a device identifier and a service token, caching the identifier in the default shared
 * preferences under "UNIQUE_ID" so later instances reuse it. On first use the constructor calls
 * generateUniqueId, which tries Android settings and build values before falling back to
 * getMacAddress. That method in turn walks the non-loopback interface names collected by
 * getNetworkInterfaceMap.
 */
package app.python;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lu.smartHD.sdk.service.PreferenceSettings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DeviceIdentity {
    public String serviceToken, uniqueId;

    public DeviceIdentity(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        uniqueId = preferences.getString("UNIQUE_ID", null);
        // The token is read before it is known whether an id exists, and is read again after the
        // commit so that it comes from preferences that now hold the id.
        serviceToken = PreferenceSettings.getCompleteBossId(preferences);
        if(uniqueId == null) {
            uniqueId = generateUniqueId(context);
            // commit writes synchronously, so the id is stored before the token is re-read.
            // Whatever generateUniqueId returns, including its failure text, is non-null and is
            // therefore stored and reused on later runs.
            preferences.edit().putString("UNIQUE_ID", uniqueId).commit();
            serviceToken = PreferenceSettings.getCompleteBossId(preferences);
        }
    }

	private static String getMacAddress(final Context context) {

		HashMap interfaceMap = getNetworkInterfaceMap();

		byte[] macBytes = null;

		if(interfaceMap.size() >0){

			// Returns the first interface whose hardware address has at least six bytes; the keys
			// are interface display names, used here as lookups by name.
			for(String devicekey : (Set<String>)interfaceMap.keySet()){

				try{
					NetworkInterface networkInterface = NetworkInterface.getByName(devicekey);

				macBytes = networkInterface.getHardwareAddress();

					if(macBytes == null || macBytes.length < 6)
							continue;

					StringBuilder macReadable = new StringBuilder();
					// Each byte becomes two uppercase hex digits with no separator, e.g. bytes
					// 0x0A, 0xFF, ... give "0AFF...", so a six-byte address yields 12 characters.
					for (int j = 0; j < macBytes.length; j++)
						macReadable.append(String.format("%02X%s", macBytes[j], ""));

					return macReadable.toString().toUpperCase();

				} catch(SocketException se){

					continue;
				}

			}

		}
	return null;
	}



    /**
     * Only the keys matter; every value is null, and loopback interfaces are left out. Returns
     * null when the interface list can't be read.
     */
    static HashMap getNetworkInterfaceMap() {

        HashMap map = new HashMap();

        List<NetworkInterface> interfaces;

        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            return null;
        }

         for (NetworkInterface interf : interfaces) {

			String devicename = interf.getDisplayName();
			try {

				if(interf.isLoopback())
					continue;

				map.put(devicename, null);

			} catch (SocketException e) {

				continue;

			}
		}
		return map;
	}

    // Tries android_id, then the build serial, then a MAC address, until one has at least 8 characters
    public static String generateUniqueId(Context context) {

        String uid = null;
        // The loop stops as soon as uid holds 8 or more characters; e.g. a 16-character android_id
        // ends it at i=1, while a 5-character value is discarded and the serial is tried next.
        for(int i=1 ;i<4 && (uid==null || uid.length()<8); i++){
            switch (i){
                case 1 :
                    uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    break;
                case 2 :
                    uid = Build.SERIAL;
                    break;
				case 3 :

					uid = getMacAddress(context);
					break;
                default:
                    break;
            }
        }

        if (uid == null || uid.length() < 8) {
            return "failed to get uuid";
        }

        return uid;
    }
}
