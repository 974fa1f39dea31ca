/*
 * Callbacks for SIP registration, call connection and error events.
 */
package app.ifb;

public interface IfbStateListener {

     public void onRegistered();
     public void onDeregistered();
     public void onCallConnected();
     public void onCallDisconnected();
     public void onError();
}
