/*
 * Runs one lookup of host through engine.getIP on its own thread named DNS, keeping
 * engine.dnsCount raised while the lookup runs. Errors from the lookup are logged and the count is
 * still lowered. Any other throwable is reported as fatal.
 */
package app.audio;

public final class DnsThread extends Thread
{
    public AppContext engine = null;
    public String host = "";

    public DnsThread(final AppContext inCore, final String inHost) {
        setName("DNS");
        engine = inCore;
        host = inHost;
    }

    @Override
    public final void run() {
        try {
            engine.enterOp("DNS");
            engine.dnsCount += 1;
            try {
                engine.getIP(host, false, true, -7);
            } catch(Throwable t) {
                engine.logError(2, "DNSThread", t);
            }
            engine.dnsCount -= 1;
        } catch(Throwable fatal) {
            AppContext.fatal("FATALCATCH: g4v43wrfcw");
        }
    }
}
