package licensing;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence answers as the checkers read them, fed from behind the check. */
@RunWith(RobolectricTestRunner.class)
public class LicenceRulesTest {

    private final List<String> calls = new ArrayList<>();

    /** Records what the checker tells the licensing manager, e.g. "onLicenseWillExpire(...)". */
    private final LicenseCallback callback = (LicenseCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {LicenseCallback.class}, (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : "(" + args[args.length - 1] + ")"));
                return null;
            });

    private List<String> rest(String answer) throws Exception {
        calls.clear();
        RestLicenseChecker checker = new RestLicenseChecker(RuntimeEnvironment.getApplication(), callback,
                new Handler(Looper.getMainLooper()), null);
        Method parse = RestLicenseChecker.class.getDeclaredMethod("handleRestResponse", String.class);
        parse.setAccessible(true);
        parse.invoke(checker, answer);
        return new ArrayList<>(calls);
    }

    private List<String> hub(String answer) {
        calls.clear();
        new HubLicenseChecker(callback, null, null).handleHubResponse(answer);
        return new ArrayList<>(calls);
    }

    @Test
    public void backendAnswers() throws Exception {
        assertEquals(List.of("onLicenseWillExpire(License will expire in 12 days)"),
                rest("{\"license\":{\"remainingDays\":12},\"adhoc\":{\"remainingHours\":0}}"));
        assertEquals(List.of("onInventoryNameChanged(Van 1)", "onLicenseWillExpire(License will expire in 1 days ( Van 1 ))"),
                rest("{\"license\":{\"remainingDays\":1,\"inventoryName\":\"Van 1\"},\"adhoc\":{\"remainingHours\":0}}"));
        assertEquals(List.of("onLicenseOk"), rest("{\"license\":{\"remainingDays\":30},\"adhoc\":{\"remainingHours\":0}}"));
        assertEquals(List.of("onLicenseWillExpire(Adhoc will expire in 4 hours)"),
                rest("{\"license\":{\"remainingDays\":0},\"adhoc\":{\"remainingHours\":4}}"));
        assertEquals(List.of("onLicenseOk"), rest("{\"license\":{\"remainingDays\":0},\"adhoc\":{\"remainingHours\":5}}"));
        assertEquals(List.of("onLicenseExpired"), rest("{\"license\":{\"remainingDays\":0},\"adhoc\":{\"remainingHours\":0}}"));
        assertEquals(List.of("onLicenseExpired"), rest("{}"));
        assertEquals(List.of("onLicenseError(no connection)"), rest(null));
    }

    @Test
    public void hubAnswers() {
        assertEquals(List.of("onLicenseExpired"), hub("getLicenseStatusResponse:null"));
        assertEquals(List.of("onLicenseExpired"), hub("getLicenseStatusResponse:[]"));
        assertEquals(List.of("onInventoryNameChanged(Van 1)", "onProfileChanged(guest)", "onLicenseOk"),
                hub("getLicenseStatusResponse:[{\"type\":\"x\"},{\"inventoryName\":\"Van 1\",\"type\":\"guest\"}]"));
    }
}
