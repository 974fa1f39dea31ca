/*
 * Tracks which data paths are connected (Wi-Fi, cellular or both) and reports them, with chosen
 * local addresses, to a ConnectionListener. Connectivity broadcasts and the cell manager's
 * callbacks both lead into updateConnectivity, which classifies the active network and calls
 * notifyListener when the type changes or two IPs are ready. That posts work to a lazily created
 * background thread, where updateInterfaces gathers the Wi-Fi address and cellular IPv4
 * candidates, picks one through selectIp, saves it in settings and hands name/address pairs to the
 * listener. The volatile fields are read on that background thread.
 */
package app.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.log.Logger;
import network.NetworkPolicy;
import com.lu.smartHD.sdk.python.PythonControl;
import com.lu.smartHD.sdk.service.PreferenceSettings;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ConnectionManager extends BroadcastReceiver {

	private final ConnectivityManager connectivityManager;
	private final ConnectionListener listener;
	private final WifiManager wifiManager;
	private final CellNetworkManager cellManager;
	private final TelephonyManager telephonyManager;
	PreferenceSettings settings;

	private boolean wifiAllowed = true;
	private boolean cellAllowed = true;
	/**
	 * Read on the background thread by updateInterfaces, hence volatile; only updateConnectivity
	 * assigns it.
	 */
	private volatile ConnectionType connectionType = ConnectionType.NONE;
	private boolean hipriEnabled;
	/**
	 * Defaults used for reachability probing until parseHubAddress overrides them from the active
	 * address.
	 */
	private String hubHost = "hub1.example";
	private int hubPort = 80;
	private Handler handler;
	/**
	 * Set by updateInterfaces to whether the current type uses Wi-Fi; together with multipleIps it
	 * makes isDualIpReady true, which changes both IP selection and when updateConnectivity
	 * notifies.
	 */
	private volatile boolean wifiReady = false;
	private volatile boolean multipleIps = false;
	/**
	 * Replaced wholesale after each cell scan rather than mutated, so cycleMobileIp reads one
	 * complete list; selectedIpIndex is the position of the last chosen IP in it.
	 */
	private volatile List ipList = new ArrayList<String>();
	private volatile int selectedIpIndex = 0;

	public ConnectionManager(Context context, ConnectionListener listener, boolean hipriEnabled, NetworkPolicy policy, PreferenceSettings settings) {
		Logger.log("LuSmartConn", "ConnectionManager constructor called");
		this.listener = listener;

		this.settings = settings;

		// Must follow the settings assignment, since parsing reads the active address from
		// settings.
		parseHubAddress();

		this.hipriEnabled = hipriEnabled;
		// Get connectivity manager which shows availability of all the data
		// interfaces to test
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Logger.log("LuSmartConn", "ConnectionManager registerReceiver");

		// Create cell network manager which is used notify the availability of
		// cellular network.
		cellManager = new CellNetworkManager(context, this, policy);

		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);;

		// Each connectivity broadcast lands in onReceive, which reruns updateConnectivity.
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Start HIPRI if required
		Logger.log("LuSmartConn", "ConnectionManager hipri manager init");
		if (hipriEnabled) {
			cellManager.start();
		}

		Logger.log("LuSmartConn", "ConnectionManager initialized");
	}

	/**
	 * Returns "" for an empty list and the sole entry for a one-item list. With several IPs and
	 * Wi-Fi not ready, it probes each IP in order by binding a socket to it and connecting to the
	 * hub within 2 s, returning the first that succeeds or, if none does, the first entry. With
	 * Wi-Fi ready it defers to selectIpByOperator.
	 */
	private String selectIp(List ipList,String networkOperatorName) {
		Log.d("LuSmartConn", "List of Data IPs: " + Arrays.toString(ipList.toArray()));
		if (ipList.isEmpty()) {
			Logger.e("LuSmartConn", "empty ip list");
			return "";
		}

		List<String> ips = ipList;
		if (ips.size() == 1) {
			return ips.get(0);
		}
		if (!wifiReady) {
			List ipCheckRes = new ArrayList<String>();
			// Single slot holding the successful local IP; the check after each attempt returns it
			// as soon as it is set.
			ipCheckRes.add(0, null);
			for (String localIp : ips) {
				Socket socket = new Socket();
				try {
					// bind tests it's an available interface
					socket.bind(new InetSocketAddress(localIp, 0));
					// setting timeout to not be infinite
					socket.setSoTimeout(2000);
					InetAddress[] allAddress = InetAddress.getAllByName(hubHost);
					InetAddress remoteIp = null;
					// The last IPv4 address in the resolved list wins; IPv6 entries are ignored.
					for(InetAddress address : allAddress){
						Logger.d("LuSmartConn", "found address: " + address.toString());
						if(address instanceof Inet4Address){
							remoteIp = address;
						}
					}

					if(remoteIp == null){
						Logger.d("LuSmartConn", "Failed to get ipV4 address for: " + hubHost);
						remoteIp = InetAddress.getByName("203.0.113.10"); //hardcoded hub ip just as fallback code
					}

					// connect tests it's connectable via the interface
					socket.connect(new InetSocketAddress(remoteIp, hubPort), 2000);
					socket.close();
					Logger.d("LuSmartConn", "Managed to connect to " + hubHost + "(" + remoteIp.toString()  + "):" + hubPort + " via " + localIp);
					ipCheckRes.set(0, localIp);
				} catch (Exception ex) {
					Logger.d("LuSmartConn", "Failed to connect to hub via " + localIp + " - " + ex);
					try {
						socket.close();
					} catch (Exception closeEx) {
					}
				}

				if (ipCheckRes.get(0) != null && !((String)ipCheckRes.get(0)).isEmpty()) {
					return ((String)ipCheckRes.get(0));
				}
			}
			// returns the first one if couldn't find a good ip
			return ips.get(0);
		} else {
			return selectIpByOperator(ips, networkOperatorName);
		}
	}

	private String selectIpByOperator(List<String> ipList, String networkOperatorName) {
		Logger.d("LuSmartConn", "Attempting to choose the ip based on Operator");
		String selectedMobileIp = settings.getSelectedMobileIp();
		if (selectedMobileIp != null) {
			for (String ip : ipList){
				if(ip.equals(selectedMobileIp)){
					Logger.d("LuSmartConn", "Found already saved ip: " + ip);
					return ip;
				}
			}
		}

		//There's nothing saved and we need to choose a new IP
		//Depending on Mobile Network Operator we choose a different one
		if(networkOperatorName.equals("KT")) {
			for (String ip : ipList){
				if(!ip.contains("192.0")) {
					Logger.d("LuSmartConn","Using hardcoded ip: " + ip + "for Operator: " + networkOperatorName);
					return ip;
				}

			}
		} else if (networkOperatorName.equals("SKTelecom")) {
			for (String ip : ipList){
				if(ip.equals("192.0.0.4")) {
					Logger.d("LuSmartConn","Using hardcoded ip: " + ip + "for Operator: " + networkOperatorName);
					return ip;
				}

			}
		} else {
			Logger.d("LuSmartConn", "Could not determine best IP. Defaulting to first in list.");
			return ipList.get(0);
		}

		Logger.d("LuSmartConn", "Could not determine best IP. Defaulting to first in list.");
		return ipList.get(0);
	}

	private void notifyListener() {
		// The ordinal is treated as a bit pair following ConnectionType order (NONE 0, CELL 1,
		// WIFI 2, BOTH 3), so reordering the enum changes what the listener receives.
		int result = connectionType.ordinal();
		if (!cellAllowed) {
			// Keep only the cell bit
			result = result & 1;
		}

		if (!wifiAllowed) {
			// Keep only the wifi bit
			result = result & 2;
		}

		// Created on first use and again after stop(Context) clears it; all interface scans and
		// listener calls run on this thread, one at a time in post order.
		if(handler == null) {
			HandlerThread handlerThread = new HandlerThread("BackgroundThread");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
		final int typeIndex = result;
		handler.post(new Runnable() {
			public void run() {
				// updateInterfaces reads the connectionType field when the task runs, not
				// typeIndex, so it sees the latest assigned type.
				String[] interfaces = updateInterfaces();
				listener.onConnectionUpdated(ConnectionType.values()[typeIndex], interfaces);
			}
		});
	}

	/**
	 * Only the first comma-separated entry is used; host and port keep their defaults when no
	 * address is active or that entry has no host or port or fails to parse.
	 */
	private void parseHubAddress() {
		if (settings.getActiveAddress() == null) return;
		String hubAddress = settings.getActiveAddress().getHub();
		try {
			hubAddress = hubAddress.split(",")[0];
			URI hubUri = new URI(hubAddress);
			if(hubUri.getHost() != null){
				hubHost = hubUri.getHost();
			}
			if(hubUri.getPort() != -1){
				hubPort = hubUri.getPort();
			}
		} catch (Exception ex) {
			Logger.d("LuSmartConn", "Failed to parse hub address: " + hubAddress + " \nexception: " + ex.toString());
		}
		Logger.d("LuSmartConn", "Test peers for reachability: " + hubHost + ":" + hubPort);
	}

	/**
	 * Builds a map from interface label to address and flattens it as key, value, key, value;
	 * HashMap iteration order is unspecified. The Wi-Fi key is "en0" plus the SSID with quotes
	 * turned to spaces, so a quoted SSID home gives "en0 home ". For cell, every IPv4 address on
	 * an up, non-loopback interface other than the Wi-Fi address is a candidate; one is selected,
	 * saved and keyed "pdp" plus the operator name. For NONE the result is an empty array.
	 */
	private String[] updateInterfaces() {
		HashMap<String, String> _interfacesMap = new HashMap<String, String>();
		List ips = new ArrayList<String>();
		if(connectionType == ConnectionType.NONE) {
			Logger.d("LuSmartConn", "updateInterfaces: No connection available");
		} else {
			String wlanIp;
			boolean isWifiUsed = connectionType.usesWifi();
			boolean isCellUsed = connectionType.usesCell();
			if (isWifiUsed) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// WifiInfo packs the address low byte first: 0x0100A8C0 formats as 192.168.0.1.
				int ip = wifiInfo.getIpAddress();
				wlanIp = String.format("%d.%d.%d.%d",
						(ip & 0xff),
						(ip >> 8 & 0xff),
						(ip >> 16 & 0xff),
						(ip >> 24 & 0xff));

				_interfacesMap.put(("en0" + wifiInfo.getSSID()).replace("\"", " "), wlanIp);
				wifiReady = true;
			} else {
				wlanIp = "";
				wifiReady = false;
			}
			if (isCellUsed) {
				try {
					for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
						if (intf.isUp() && !intf.isLoopback()) {
							Logger.log("LuSmartConn", "interface:" + intf.getDisplayName() + " is point to point:" + intf.isPointToPoint());

							for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
								Logger.log("LuSmartConn", "available ip:" + inetAddress.getHostAddress());
								// Excluding wlanIp keeps the Wi-Fi address out of the cell
								// candidates; when Wi-Fi is unused wlanIp is "" and nothing is
								// excluded.
								if (inetAddress instanceof Inet4Address & ! inetAddress.getHostAddress().equals(wlanIp))
								{
									ips.add(inetAddress.getHostAddress());
								}
							}
						}
					}

					multipleIps = ips.size() > 1;
					ipList = ips;

					String networkOperatorName = telephonyManager.getNetworkOperatorName();
					String selectedIp = selectIp(ips,networkOperatorName);
					// Takes the last matching index; if selectIp returned "" because there were no
					// candidates, the previous index is kept.
					for(int i = 0; i < ips.size(); i++){
						if(ips.get(i).equals(selectedIp)){
							selectedIpIndex = i;
						}
					}

					Logger.log("LuSmartConn", "Detected IP list: " + Arrays.toString(ips.toArray()) + "\n" + "selected ip: " + selectedIp + " at index: " + selectedIpIndex + "for Operator: " + networkOperatorName);

					settings.setSelectedMobileIp(selectedIp);
					_interfacesMap.put("pdp"+networkOperatorName,selectedIp);
				} catch (SocketException ex) {
				}
			}else {
				multipleIps = false;
			}
		}
		if (!cellAllowed) {
			_interfacesMap.remove("en0");
		}
		Logger.log("LuSmartConn", "New interfaces for Python: " + _interfacesMap);
		Set<String> _interfaces_Keys = _interfacesMap.keySet();
		int keysCounter = 0;
		String[] pairsAsStrings = new String[_interfaces_Keys.size() * 2];
		for (String key : _interfaces_Keys) {
			pairsAsStrings[keysCounter++] =  key;
			pairsAsStrings[keysCounter++] =  _interfacesMap.get(key);

		}
		Log.d("LuSmartConn", "PairsAsStrings = " + Arrays.toString(pairsAsStrings));

		return pairsAsStrings;
	}

	/**
	 * Binds an existing native socket, given by its descriptor number, to the cell network, or to
	 * the active network when the cell manager has none, on API 23 and later. The int is wrapped
	 * in a FileDescriptor through its hidden setInt$ method via reflection. Failures are only
	 * printed, and the bound notification to PythonControl is sent in every case, including on
	 * older API levels.
	 */
	public void bindCellSocket(int fd) {
		Logger.log("LuSmartConn", "bind cell Socket " + fd);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			try {
				FileDescriptor fdesc = new FileDescriptor();
				Method setIntMethod = fdesc.getClass().getDeclaredMethod("setInt$", int.class);
				setIntMethod.invoke(fdesc, fd);
				Logger.log("LuSmartConn", "fd2 created ok");

				Network network = cellManager.getNetwork();
				if (network == null) {
					network = connectivityManager.getActiveNetwork();
				}
				network.bindSocket(fdesc);
				Logger.log("LuSmartConn", "bind cell Socket ok " + fd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		PythonControl.getInstance().sendModemSocketBounded();
	}

	public void cycleMobileIp() {
		Logger.d("LuSmartConn", "Cycling mobile IP address");
		List list = ipList;
		if (list.size() == 0) {
			return;
		}
		// Wraps around: with three IPs and index 2 it picks index 0.
		String newIp = (String)list.get((selectedIpIndex + 1) % list.size());
		settings.setSelectedMobileIp(newIp);
		// This rescans only if the type changed or dual IP is ready, and the saved IP is honored
		// only on the Wi-Fi-ready path of selectIp.
		updateConnectivity();
	}

	public void stop(Context context) {
		try {
			// Throws if the receiver is not registered, for example on a second stop; that is
			// logged and ignored.
			context.unregisterReceiver(this);
		} catch (Exception ex) {
			Logger.d("LuSmartConn", ex.toString());
		}
		if (this.hipriEnabled) {
			this.cellManager.stop();
		}
		if (handler != null) {
			// Quitting the looper ends the background thread; nulling handler lets a later
			// notifyListener start a new one.
			handler.getLooper().quit();
			handler = null;
		}
	}


	public boolean isDualIpReady() {
		// True only when Wi-Fi is in use and the last cell scan found more than one candidate IP.
		return wifiReady && multipleIps;
	}


	public boolean isConnected() {
		return connectionType != ConnectionType.NONE;
    }

	public void onStartup() {
	}

	public void openCellSocket(String host, int port) {
        // Does nothing until the cell manager has a network; any failure is logged, and the socket
        // is closed either way.
        Network network = cellManager.getNetwork();
        if (network != null) {
            try {
                DatagramSocket socket2 = new DatagramSocket();
                try {
                    socket2.connect(InetAddress.getByName(host), port);
                    network.bindSocket(socket2);
                } finally {
                    socket2.close();
                }

            } catch (Exception ex) {
                Logger.d("LuSmartConn", "onOpenCellSocketCmdRecv: failed to openCellSocket " + ex.toString());
            }
        }
    }

	public void setHipriEnabled(boolean enabled) {
		hipriEnabled = enabled;
		// start and stop are no-ops when already in the requested state; the state is then
		// reevaluated at once.
		if(enabled){
			cellManager.start();
		} else {
			cellManager.stop();
		}
		updateConnectivity();
	}

	public void onHubChanged(String newHub) {
		if(hipriEnabled){
			cellManager.onHubChanged(newHub);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		updateConnectivity();
	}

	public void updateConnectivity() {
		Logger.log("LuSmartConn", "updateConnectivity");
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		ConnectionType newConnection = ConnectionType.NONE;
		if(activeNetwork != null && activeNetwork.isConnected()) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

				Logger.i("LuSmartConn", "connectivity change wifi is enable" + activeNetwork.getExtraInfo());
				if (cellManager.isNetworkAvailable()) {
					Logger.i("LuSmartConn", "wifi and 3g");
					newConnection = ConnectionType.BOTH;
				} else {
					Logger.i("LuSmartConn", "wifi");
					newConnection = ConnectionType.WIFI;
				}
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) {
				newConnection = ConnectionType.CELL;
			}
		} else {
			Logger.i("LuSmartConn", "connectivity change - no connection");
		}

		// While dual IP is ready, every call notifies even without a type change, so each
		// broadcast rescans and reselects the cell IP.
		if (!connectionType.equals(newConnection) || isDualIpReady()) {
			Logger.log("LuSmartConn", "connectivity change to " + newConnection);
			connectionType = newConnection;
			notifyListener();
		}
	}
}
