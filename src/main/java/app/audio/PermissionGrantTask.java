/*
 * Runnable that grants a WebView permission request all the resources it asked for; WebPhoneApi
 * runs it on the UI thread.
 */
package app.audio;

import android.webkit.PermissionRequest;

public final class PermissionGrantTask implements Runnable
{
    public final PermissionRequest request;
    
    public 
    PermissionGrantTask(PermissionRequest request)
    {
        this.request = request;
    }
    
    @Override
    public 
    void 
    run()
    {
        request.grant(request.getResources());
    }
}
