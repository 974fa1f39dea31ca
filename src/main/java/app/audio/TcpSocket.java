/*
 * Listens on one TCP port and serves one client at a time on its own thread, collecting text lines
 * into requests that it hands to a shared RtspSession. bindServer binds the port and starts the
 * thread, run accepts clients and reads from each until it disconnects, and closeConnections
 * releases the streams and sockets and sets port to 0. Because run stops once port is below 1,
 * closeConnections also ends the accept loop: closing serverSocket makes a blocked accept throw,
 * and the next pass sees port 0.
 */
package app.audio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public final class TcpSocket extends Thread
{
    public AppContext core = null;
    /**
     * Handed to the session as its endpoint before each request.
     */
    public CallEndpoint settings = null; 
    public ServerSocket serverSocket = null;
    public Socket clientSocket = null;
    public PrintWriter writer = null;
    public BufferedReader reader = null;
    /**
     * Created on the first request and reused for every later request and client.
     */
    public RtspSession handler = null;
    public int port = 0;
    public int status = 0;
    public volatile boolean stopped = false;
    
    public 
    TcpSocket(AppContext obj)
    {
        core = obj;
        settings = null;
    }
    
    /** The RTSP address of this server. */
    public final String getUrl()
    {
        // Uses the bound port, so the URL shows 0 before a successful bind or after
        // closeConnections.
        return "rtsp://" + core.getLocalIp() + ":" + port;
    }

    public 
    int
    bindServer(int startport)
    {
        try
        {
            port = 0;
            
            // try 30 ports
            for(int i = startport; i < startport + 60; i+=2)
            {
                try
                {
                    // Only even offsets are tried: with startport 5000 it tries 5000, 5002 and so
                    // on up to 5058, and the first port that binds ends the loop.
                    serverSocket = new ServerSocket(i);
                    port = i;
                    core.putToDebugLog(5, "EVENT,simpletcp listen on " + Integer.toString(port), false);
                    break;
                }
                catch(Throwable ex)
                {
                    core.logException(4, "(SimpleTCP) listen", ex);
                }
            }
            
            // The thread starts even when no port bound; run then sees port 0 and closes at once.
            // A Thread can start only once, so a second bindServer call fails in start and returns
            // 0 after closing.
            stopped = false;
            start();
            return port;
        }
        catch(Throwable ex)
        {
            core.logException(4, "(SimpleTCP) init", ex);
            closeConnections();
            return 0;
        }
    }
    
    public 
    void 
    closeConnections()
    {
        core.putToDebugLog(5, "EVENT,simpletcp close", false);
        try
        {
            // Each close has its own try, so one failure does not skip the rest.
            if(writer != null)
            {
                try
                {
                    writer.close();
                }
                catch(Throwable th)
                {
                    
                }
            }
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(Throwable th)
                {
                    
                }
            }
            if(clientSocket != null)
            {
                try
                {
                    clientSocket.close();
                }
                catch(Throwable th)
                {
                    
                }
            }
            if(serverSocket != null)
                serverSocket.close();
        
        }
        catch(Throwable ex)
        {
        
        }
        
        try
        {
            writer = null;
            reader = null;
            clientSocket = null;
            serverSocket = null;
            // Setting port to 0 is what makes run's loop stop.
            port = 0;
        }
        catch(Throwable ex)
        {
        
        }
    }
    
    @Override
    public final 
    void 
    run()
    {
        String rawRequest = "";
        String inline = null;
        
        try
        {
            if(stopped)
                return;
        
            core.registerThread("SimpleTCP");
            core.setThreadTag("tcp333");
            while(!stopped)
            {
                try
                {
                    if(port < 1)
                        break;
                    
                    // Only one client is served: the previous connection is closed before waiting
                    // for the next.
                    if(clientSocket != null)
                        clientSocket.close();
                    clientSocket = serverSocket.accept();
                    if(clientSocket != null)
                    {
                        // Auto-flush is on, so each println reaches the client at once.
                        writer = new PrintWriter(clientSocket.getOutputStream(), true);
                        status = 1;
                        reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        if(writer != null)
                        {
                            rawRequest = "";
                            
                            core.putToDebugLog(5, "EVENT,simpletcp client connected from " + clientSocket.getRemoteSocketAddress().toString(), false);
                            
                            // Lines gather into rawRequest with CRLF endings until a blank line,
                            // which ends one request; readLine returning null means the client
                            // closed, and the outer loop accepts again.
                            while((inline = reader.readLine()) != null)
                            {
                                if((inline.length() == 0))
                                {
                                    if(handler == null)
                                        handler = new RtspSession(core, null);
                                    handler.tcp = this;
                                    handler.endpoint = settings;
                                    // A blank line with nothing gathered, such as a repeated
                                    // separator, is not passed on.
                                    if(rawRequest != null && rawRequest.length() >= 1)
                                    {
                                        handler.processRequest(rawRequest);
                                    }
                                    rawRequest = "";
                                }
                                else
                                {
                                    rawRequest += inline + "\r\n";
                                }
                                
                                // stopped is checked only after a line arrives, so a client that
                                // stays silent keeps this loop waiting in readLine.
                                if(stopped)
                                    break;
                            }
                        }
                    }
                    else
                        AppContext.sleep(1000);
                }
                catch(Throwable ex)
                {
                    // An error ends only the current client; the loop goes on while stopped is
                    // false and port is set.
                    core.logException(4, "(SimpleTCP) runInner", ex);
                }
            }
        }
        catch(Throwable ex)
        {
            try
            {
                core.logException(4, "(SimpleTCP) runExtern", ex);
            }
            catch(Throwable exlog)
            {
                AppContext.logFatal("FATALCATCH: SimpleTCP.runex");
                // If logging fails too, the thread exits without calling closeConnections.
                return;
            }
        }
        
        try
        {
            closeConnections();
        }
        catch(Throwable ex)
        {
            AppContext.logFatal("FATALCATCH: SimpleTCP.runex");
        }
    }
}
