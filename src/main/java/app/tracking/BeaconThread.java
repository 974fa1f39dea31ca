package app.tracking;

import android.net.Uri;

import java.util.Map;
import java.util.Set;

/**
 * Sends the given parameters as query parameters of a ping request on a background thread.
 */
final class BeaconThread extends Thread 
{
  final Map params;
  
  BeaconThread(TrackingClient tracker,Map m) 
  {
	  super();
	  params = m;
  }
	  
  @Override
  public final void run() 
  {
	  Map update = params;
	  
      Uri.Builder builder = Uri.parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps").buildUpon();

      // Each key becomes one query parameter on the fixed ping URL. Values are cast to String, so
      // any other value type throws ClassCastException here.
      for (String param : (Set<String>) update.keySet()) {
          builder.appendQueryParameter(param, (String) update.get(param));
      }

	  UrlPinger.ping(builder.build().toString());
	   
  }
}
