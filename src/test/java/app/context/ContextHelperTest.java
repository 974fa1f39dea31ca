package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextHelperTest {

    @Test
    public void answersForTheInstalledApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String self = context.getPackageName();
        ContextHelper helper = new ContextHelper(context);
        assertFalse(InstantAppDetector.isInstantApp(context));
        assertFalse(helper.isCallerInstantApp());
        assertTrue(helper.isPackageOfUid(Process.myUid(), self));
        assertFalse(helper.isPackageOfUid(Process.myUid(), "com.example.other"));
        assertEquals(self, helper.getPackageInfo(self, 0).packageName);
    }
}
