/*
 * When run, it reports itself to AppContext, names itself, raises engine.shutdownLevel to at least
 * 8, sets AudioEngine.exitState to 2 and calls shutdown(1), swallowing any error.
 */
package app.audio;

public final class ShutdownHookThread extends Thread 
{
    public AudioEngine engine;
    
    
    public 
    ShutdownHookThread(AudioEngine obj)
    {
        engine = obj;
    }
    
    @Override
    public final void 
    run()
    {
        try
        {
            AppContext.onThreadStarted("ShutDownHook");
            setName("ShutDownHook");
            if(engine.shutdownLevel < 8)
                engine.shutdownLevel = 8;
            AudioEngine.exitState = 2;
            engine.shutdown(1);
            
        }
        catch(Throwable ex)
        {
        }
    }
}
