package app.sip;

import app.audio.SipEngine;

/** An API handle on a running engine: DelayedTask stops it, clears its handler and resets its status. */
public final class SipStack {
    public SipEngine engine = null;
    public Object handler = null;
    public boolean stopping = false;
    public int status = 0;
    public String statusText = "";

    public SipStack(SipEngine engine) {
        this.engine = engine;
    }

    public final void prepareStop() {
        stopping = true;
    }

    public final void setStatus(int status, String text, String peer, String details) {
        this.status = status;
        this.statusText = text;
        if (text.length() > 0 && engine != null && engine.engine != null) engine.engine.postEvent("STATUS,-1," + text);
    }
}
