/*
 * Keyguard exit callback that ignores the result; its constructor and callback are both empty.
 */
package app.audio;

import android.app.KeyguardManager;

public final class KeyguardExitListener implements KeyguardManager.OnKeyguardExitResult
{
    public KeyguardExitListener()
    {
        
    }
    
    @Override
    public final
    void
    onKeyguardExitResult(boolean success)
    {
    }

}
