/*
 * Receives the connection type and interface name/address pairs flattened into one array.
 */
package app.connection;

public interface ConnectionListener {
	public void onConnectionUpdated(ConnectionType connection, String[] interfaces);
}
