/*
 * Fragment that hosts a full-size WebView, which loads a webphone page for a call to a destination
 * and links that page to the app in both directions. onCreateView builds the WebView, and
 * onActivityCreated configures it, loads the URL and binds JsToAndroidInterface, through which the
 * page sends events and log lines to AppContext; runScript goes the other way and runs JavaScript
 * in the page. The static instance field points to the live fragment so the delayed hang-up
 * removal can find it, and onStop and onDestroy detach from manager, with onDestroy also releasing
 * the WebView.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.sip.VoipClient;

public final class 
WebPhoneApi extends Fragment
{
    /**
     * Set in onCreate and onCreateView, and cleared in onDestroy only if it still holds this
     * fragment, so a newer fragment's value is not wiped.
     */
    public static WebPhoneApi instance = null;
    
    /**
     * Read from the "destination" argument; it stays empty when no arguments are given.
     */
    public String destination = "";
    public String webphoneUrl = "";
    public WebView webView = null;
    public VoipClient manager = null;
    public LinearLayout rootLayout = null;
    
    public 
    WebPhoneApi()
    {
        new Handler();
    }
    
    @Override
    public void 
    onPause() 
    {
        try
        {
            super.onPause();
            AppContext.getInstance().putToDebugLog(5, "EVENT, gvideo paused", false);
        }
        catch(Throwable ex)
        {
            AppContext.getInstance().putToDebugLogException(2, "gvideo pause", ex);
        }
    }

    @Override
    public
    void
    onResume() 
    {
        try
        {
            super.onResume();
            AppContext.getInstance().putToDebugLog(5, "EVENT, gvideo resumed", false);
        }
        catch(Throwable ex)
        {
            AppContext.getInstance().putToDebugLogException(2, "gvideo resume", ex);
        }
    }

    public final class 
    JsToAndroidInterface 
    {

        @JavascriptInterface
        public 
        void jstoandroidEvents(final String cmdevent) 
        {
            try
            {
                if(cmdevent == null || cmdevent.length() < 1)
                {
                    AppContext.getInstance().putToDebugLog(3, "[JsToAdroid] WARNING, invalid notification: " + cmdevent, false);
                    return;
                }
                    
                AppContext.getInstance().putToDebugLog(3, "[JsToAdroid] " + cmdevent, false);
                
                // A CDR event is also logged at level 1, in addition to the level 3 line above.
                if(cmdevent.indexOf("CDR,") >= 0)
                {
                    AppContext.getInstance().putToDebugLog(1, cmdevent, false);
                }
                
                // A hang-up is not forwarded; instead the fragment is removed 8000 ms later.
                if(cmdevent.indexOf("[HANGUP]_") >= 0)
                {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() 
                    {
                        @Override
                        public void 
                        run() 
                        {
                            try
                            {
                                // Reads instance when the timer fires, so it removes whichever
                                // fragment is current then, and only if that fragment is still
                                // added; a failure such as a detached activity is logged.
                                Fragment f = instance;
                                if(f != null && f.isAdded())
                                {
                                    AppContext.getInstance().putToDebugLog(2, "EVENT, Gvideo remove fragment from timer", false);
                                    getActivity().getSupportFragmentManager().beginTransaction().remove(instance).commit();
                                }
                            }
                            catch(Throwable exrm)
                            {
                                AppContext.getInstance().putToDebugLogException(2, "Gvideo remove fragment from timer", exrm);
                            }
                        }
                    }, 8000);
                }
                else
                {
                    try
                    {
                        // Every other event, CDR events included, goes to handleJsEvent; its
                        // errors are logged here so the call from the page does not fail.
                        AppContext.getInstance().handleJsEvent(cmdevent, false);
                    }
                    catch(Throwable exev)
                    {
                        AppContext.getInstance().putToDebugLogException(2, "gutility jstoandroidEvents", exev);
                    }
                }
            }
            catch(Throwable ex)
            {
                AppContext.getInstance().putToDebugLogException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", ex);
            }
        }
        
        @JavascriptInterface
        public void
        jstoandroidPutToDebugLog(final String logLevel, final String message)
        {
            try
            {
                // A message needs text and a level of exactly one char; otherwise it is dropped
                // without logging.
                if(message == null || message.length() < 1 
                    || logLevel == null || logLevel.length() != 1)
                {
                    return;
                }
                // Because logLevel is one char, a digit gives 0 to 9; anything else throws
                // NumberFormatException, which is caught and logged.
                int loglevel = java.lang.Integer.valueOf(logLevel);
                if(loglevel < 0)
                    loglevel = 3;
                AppContext.getInstance().putToDebugLog(loglevel, message + "; " + "[PTDBG]", false);
            }
            catch(Throwable ex)
            {
                AppContext.getInstance().putToDebugLogException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", ex);
            }
        }

    }
    
    public boolean
    runScript(String funcName)
    {
        final String script;
        
        try
        {
            final WebView target = webView;
            // A snapshot of webView is checked, so a missing view gives false at once.
            if(target == null)
            {
                AppContext.getInstance().putToDebugLog(2, "ERROR, call webphone function: " + funcName + "; webview is NULL", false);
                return false;
            }
            if(funcName == null || funcName.length() < 1)
            {
                AppContext.getInstance().putToDebugLog(2, "ERROR, call webphone function, invalid function: " + funcName, false);
                return false;
            }
            
            // Example: runScript("hangup()") loads "javascript:hangup()" in the page.
            script = "javascript:" + funcName;
            AppContext.getInstance().putToDebugLog(2, "EVENT, call webphone function: " + script, false);
            
            // Posted to the WebView's thread, so true means queued, not run; the Runnable reads
            // webView again when it runs, and any failure there is only logged.
            webView.post(
                new Runnable(){
                    @Override
                    public void run(){
                        try
                        {
                            webView.loadUrl(script);
                        }
                        catch(Throwable twJs)
                        {
                            AppContext.getInstance().putToDebugLogException(2, "gvideo call webphone function failed", twJs);
                        }
                    }
            });
            return true;

        }
        catch(Throwable ex)
        {
             AppContext.getInstance().putToDebugLogException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", ex);
        }
        
        return false;
    }
    
    @Override
    public void 
    onStop() 
    {
        try
        {
            super.onStop();
            // manager is detached on stop and again in onDestroy.
            if(manager != null)
                manager.detachWebPhone(this);
            AppContext.getInstance().putToDebugLog(5, "EVENT, gvideo stopped", false);
        }
        catch(Throwable ex)
        {
            AppContext.getInstance().putToDebugLogException(2, "gvideo stop", ex);
        }
    }

    @Override
    @JavascriptInterface
    @SuppressLint("NewApi")
    public 
    void onActivityCreated(Bundle savedInstanceState) 
    {
        try
        {
            super.onActivityCreated(savedInstanceState);
            AppContext.getInstance().putToDebugLog(5, "EVENT, gvideo started", false);

            Bundle args = getArguments();
            if(args != null)
                destination = args.getString("destination", "");

            // The URL comes from the bridge for this destination; the page is loaded below only if
            // the URL is non-empty.
            webphoneUrl = VoipClient.getInstance().getBridge().getWebphoneUrl(destination);
            
            AppContext.getInstance().putToDebugLog(2, "EVENT, AjVoip SDK Initiate WebRTC video call to: " + destination, false);
            
            AppContext.getInstance().putToDebugLog(4, "EVENT, AjVoip SDK Initiate WebRTC video call with webphone url: " + webphoneUrl, false);
            
            // webView comes from onCreateView, which runs before this callback; if that failed,
            // the null access throws and is caught below, and nothing is loaded.
            webView.clearCache(true);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Lets the page start media playback without a user tap.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setSupportMultipleWindows(true);

            // The chrome client sends page console output to the debug log and grants page
            // permission requests.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean
                onConsoleMessage(android.webkit.ConsoleMessage consoleMessage)
                {
                    // Returning false leaves a null message to the WebView's default handling.
                    if(consoleMessage == null)
                        return false;
                    
                    try
                    {
                        String message = (consoleMessage.message() != null ? consoleMessage.message() : "");
                        String sourceId = (consoleMessage.sourceId() != null ? consoleMessage.sourceId() : "");
                        int lineNumber = consoleMessage.lineNumber();
                        final android.webkit.ConsoleMessage.MessageLevel logLevel = consoleMessage.messageLevel();
                        int slashpos;
                        
                        // keep only the file name of the script source
                        slashpos = sourceId.lastIndexOf("/");
                        if(slashpos > 0)
                            sourceId = sourceId.substring(slashpos + 1);
                        
                        // Both branches log at level 5; only the ERROR level changes the prefix.
                        if(logLevel.equals(android.webkit.ConsoleMessage.MessageLevel.ERROR))
                            AppContext.getInstance().putToDebugLog(5, "ERROR, " + message + "; line: " + Integer.toString(lineNumber) + "; sourceId: " + sourceId + "; [RTCONSOLE]", false);
                        else
                            AppContext.getInstance().putToDebugLog(5, "EVENT, " + message + "; line: " + Integer.toString(lineNumber) + "; sourceId: " + sourceId + "; [RTCONSOLE]", false);
                        
                        // true tells the WebView that the message was handled.
                        return true;
                    }
                    catch(Throwable ex)
                    {
                    
                        AppContext.getInstance().putToDebugLogException(2, "gvideo onConsoleMessage", ex);
                    }
                    return false;
                }

                @Override
                public void
                onPermissionRequest(PermissionRequest request)
                {
                    try
                    {
                        Log.v("MZTES", "gvideo onPermissionRequest called");
                        // Grants every requested resource on the UI thread; a null activity throws
                        // and is logged.
                        getActivity().runOnUiThread(new PermissionGrantTask(request));
                    }
                    catch(Throwable ex)
                    {
                        AppContext.getInstance().putToDebugLogException(2, "gvideo onPermissionRequest", ex);
                    }
                }
            });
            
            // Load user defined page
            if(webphoneUrl != null && webphoneUrl.length() > 0)
            {
                if(!(webphoneUrl.indexOf("http:") == 0) && !(webphoneUrl.indexOf("https:") == 0))
                    webphoneUrl = "https://" + webphoneUrl;
                AppContext.getInstance().putToDebugLog(4, "EVENT, gvideo load url (GET): " + webphoneUrl, false);
                webView.loadUrl(webphoneUrl);
            }

            // Bind the interface that receives events from the page's JavaScript
            AppContext.getInstance().putToDebugLog(4, "EVENT, gvideo Javascript interface added", false);
            webView.addJavascriptInterface(new JsToAndroidInterface(), "AndroidWebphoneJsInterface");

        }
        catch(Throwable ex)
        {
            AppContext.getInstance().putToDebugLogException(2, "gvideo oncreate", ex);
        }

    }

    @Override
    public void 
    onConfigurationChanged(Configuration newConfig) 
    {
        try
        {
            super.onConfigurationChanged(newConfig);
        }
        catch(Throwable ex)
        {
             AppContext.getInstance().putToDebugLogException(2, "gvideo onConfigurationChanged", ex);
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public 
    void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        instance = this;
        
        AppContext.getInstance().putToDebugLog(5, "EVENT, gvideo created", false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public 
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        try
        {
            AppContext.getInstance().putToDebugLog(3, "EVENT, gvideo onCreateView", false);
            
            instance = this;
            // Both layouts use -1 in each dimension, the match-parent value, so the WebView fills
            // the container.
            LinearLayout llLayout = new LinearLayout(getActivity());
            webView = new WebView(getActivity());
            FrameLayout.LayoutParams parentParam = new FrameLayout.LayoutParams(-1, -1);
            llLayout.setLayoutParams(parentParam);
            LinearLayout.LayoutParams childParam = new LinearLayout.LayoutParams(-1, -1);
            webView.setLayoutParams(childParam);
            webView.setScrollContainer(false);
            llLayout.addView(webView);
            rootLayout = llLayout;

            return rootLayout;
        }
        catch(Throwable ex)
        {
            AppContext.getInstance().putToDebugLogException(3, "phone onCreateView", ex);
        }
        
        // On failure no view is returned, so webView may stay null for onActivityCreated.
        return null;
    }

    @Override
    public void 
    onDestroy () 
    {
        try
        {
            super.onDestroy();
            if(instance == this)
                instance = null;
                
            if(manager != null)
                manager.detachWebPhone(this);
                
            // The WebView is destroyed and nulled, so later runScript calls report it as missing
            // instead of using it.
            if(webView != null)
            {
                webView.destroy();
                webView = null;
            }
                
            AppContext.getInstance().putToDebugLog(5, "EVENT, gvideo destroyed", false);
        }
        catch(Throwable ex)
        {
            AppContext.getInstance().putToDebugLogException(2, "gvideo destroy", ex);
        }
    }
}
