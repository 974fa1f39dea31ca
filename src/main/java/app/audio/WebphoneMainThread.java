/*
 * Thread that names itself "webphonemain" and then runs the engine's runMain on itself.
 */
package app.audio;

public final class WebphoneMainThread extends Thread 
{
    public AudioEngine engine;
    
    public 
    WebphoneMainThread(AudioEngine obj)
    {
        engine = obj;
    }
    
    @Override
    public final void 
    run()
    {
        
        setName("webphonemain");
        engine.runMain();
    }
    
}
