/*
 * Keeps a request open with the Android connectivity service for an internet-capable cellular
 * network and tells ConnectionManager when that network appears or is lost. start and stop toggle
 * hipriActive and issue or release the request. The NetworkCallback records the granted Network,
 * which ConnectionManager reads for socket binding and to choose between WIFI and BOTH.
 * hipriActive, networkAvailable and network are shared between these methods and the callback.
 */
package app.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.log.Logger;
import network.NetworkPolicy;

public final class CellNetworkManager {

	private ConnectivityManager connectivityManager;
	private ConnectionManager connectionManager;

	private boolean hipriActive;
	private boolean networkAvailable;
	private Network network;
	/**
	 * Replaced by every requestNetwork call; stop unregisters whichever callback is current at
	 * that moment.
	 */
	private NetworkCallback networkCallback;

	CellNetworkManager(Context context, ConnectionManager connectionManager, NetworkPolicy policy) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.connectionManager = connectionManager;
	}

	private void createCallback() {
		networkCallback = new NetworkCallback() {
			@Override
			public void onAvailable(Network n) {
				networkAvailable = true;
				network = n;
				super.onAvailable(n);
				Logger.e("LuSmartConn", "on network available ");
				// A callback that fires after stop releases its own request here; stop skips
				// unregistering while no network has been reported yet.
				if(!hipriActive){
					networkAvailable = false;
					try {
						connectivityManager.unregisterNetworkCallback(this);
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
					}
				} else {
					connectionManager.updateConnectivity();
				}
			}

			@Override
			public void onLost(Network n) {
				super.onLost(n);
				network = null;
				Logger.e("LuSmartConn", "on network lost");
				// stop must run before start, since start returns early while hipriActive is true;
				// together they file a fresh request with a new callback.
				stop();
				start();
				connectionManager.updateConnectivity();
			}
		};
	}

	private void requestNetwork() {
		createCallback();
		try {
			NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
			requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
			NetworkRequest request = requestBuilder.build();
			connectivityManager.requestNetwork(request, networkCallback);
		} catch (Exception ex) {
			hipriActive = false;
			ex.printStackTrace();
		}
	}

	/**
	 * Null before the first onAvailable and after onLost.
	 */
	Network getNetwork() {
		return network;
	}

	boolean isNetworkAvailable() {
		return networkAvailable;
	}

	/**
	 * Only logs; the hub address plays no part in the cellular request.
	 */
	public void onHubChanged(String newHub) {
		Logger.log("LuSmartConn", "HIPRI connection manager received new host: " + newHub);
	}

	public void start() {
		if (hipriActive) {
			return;
		}
		hipriActive = true;
		Logger.log("LuSmartConn", "HIPRI connection manager started");
		requestNetwork();
	}

	public void stop() {
		if (!hipriActive) {
			return;
		}
		hipriActive = false;
		if (networkAvailable) {
			try {
				networkAvailable = false;
				connectivityManager.unregisterNetworkCallback(networkCallback);
			} catch (SecurityException ex) {
				ex.printStackTrace();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
		Logger.e("LuSmartConn", "HIPRI connection manager stopped");
	}
}
