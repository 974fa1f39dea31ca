/*
 * Runs a one-shot timeout for a tracking client: it starts itself on construction, waits on the
 * latch, and calls onTimeout on the client unless the latch is counted down within timeoutMillis.
 */
package app.tracking;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class TimeoutThread extends Thread 
{
	boolean timedOut;
	final CountDownLatch latch;
	private final long timeoutMillis;
	private final WeakReference owner;
  
	public TimeoutThread(TrackingClient tracker,long timeoutMillis) 
	 {
		owner = new WeakReference(tracker);
		this.timeoutMillis = timeoutMillis;
		latch = new CountDownLatch(1);
		timedOut = false;
		start();
	 }
  
	private final void fireTimeout() 
	{
        TrackingClient tracker = (TrackingClient) owner.get();
        if (tracker != null) {
            tracker.onTimeout();
            timedOut = true;
        }
        return;
	}

  @Override
  public final void run() 
  {
	  try 
	  {
		  if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS))
			  fireTimeout();
	  } catch (InterruptedException e) 
	  {
		  // An interrupt is treated like an expired wait and also fires the timeout.
		  fireTimeout();
	  }
  }
}
