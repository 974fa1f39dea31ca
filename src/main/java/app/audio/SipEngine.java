package app.audio;

import java.net.Socket;

/** The API-side handle on the engine that DelayedTask stops, exits and calls through. */
public final class SipEngine {
    /** The WebPhone API servers (TCP, TLS, TCP client, TCP/UDP). Not part of this build: each start logs and does nothing. */
    public static final class ApiServer {
        public final AppContext owner;

        public ApiServer(AppContext owner) { this.owner = owner; }

        public final void startServer(int type) { owner.log(3, "WARNING,api server " + type + " not available", false); }

        public final void startTcpClient() { owner.log(3, "WARNING,api tcp client not available", false); }

        public final void startTcpUdp() { owner.log(3, "WARNING,api tcp/udp not available", false); }

        public final void serveClient(DelayedTask task, int line, Socket socket) {
            try { if (socket != null) socket.close(); } catch (Throwable t) { owner.logException(3, "api client close", t); }
        }
    }

    public final AudioEngine engine;
    public final ApiServer apiServer;
    public int activeCalls = 0;

    public SipEngine(AudioEngine engine) {
        this.engine = engine;
        this.apiServer = new ApiServer(engine.appContext);
    }

    public final boolean call(int line, String number) { return engine.call(line, number); }

    public final boolean hangup(int line) { return engine.hangup(line, "hangup"); }

    public final void stop(int mode) { engine.stop(mode); }

    public final void exit() { engine.stop(0); }

    public final void exitEx() { engine.shutdown(1); }
}
