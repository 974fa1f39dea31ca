package com.lu.smartHD;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lu.smartHD.sdk.location.LocationService;
import com.lu.smartHD.sdk.service.LiveUSdkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the app under Robolectric as Android would: Robolectric makes the Application from the
 * manifest, TestDevice gives it a phone's hardware; this class plays the system's part for what
 * the app asks of it. It launches the
 * launcher activity, creates each activity the app starts and stacks it (pausing and stopping the
 * one below, destroying finished ones), creates and starts each service the app starts
 * (onCreate, onStartCommand), and hands the screens' service connections the binder of the
 * service they bind (LiveUSdkService; the service itself binds LocationService). Time on the main looper moves
 * in small steps while the app's own threads (the engine stand-in, AsyncTasks) run for real.
 * close() ends the app as the end of its process would, and returns once the background teardown
 * of its services has run.
 */
public class AppRunner {

    /** What SplashScreenActivity asks for on API 31 and later. */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION};

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    private final ComponentName boundService;
    private final ComponentName locationService;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<ServiceConnection> served = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The services destroyed so far, whose background teardown close() waits for. */
    private final List<Service> destroyed = new ArrayList<>();
    /** Intents for other apps (browser, system settings): recorded, not run. */
    public final List<Intent> otherApps = new ArrayList<>();
    private int startId;
    /** The app that runs now, for the system's answers that reach it from elsewhere. */
    static AppRunner running;

    private AppRunner() {
        TestDevice.prepare();
        boundService = new ComponentName(app, LiveUSdkService.class);
        locationService = new ComponentName(app, LocationService.class);
        // Robolectric would answer the binds itself with no binder; this class answers them.
        system.declareComponentUnbindable(boundService);
        system.declareComponentUnbindable(locationService);
        // As on Android, an unbind is not a disconnect.
        system.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The launcher's start, with the permissions the app asks for already granted. */
    public static AppRunner start() {
        return start(launcherIntent());
    }

    /** A start by the given intent, with the permissions the app asks for already granted. */
    public static AppRunner start(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return launch(intent);
    }

    /** The app installed and its permissions granted, with nothing of it running yet. */
    public static AppRunner idle() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        AppRunner runner = new AppRunner();
        running = runner;
        runner.run(0);
        return runner;
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the app with the given intent, as the launcher or another app would. */
    public static AppRunner launch(Intent intent) {
        AppRunner runner = new AppRunner();
        running = runner;
        runner.startActivity(intent);
        runner.run(0);
        return runner;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Lets the app run for the given time of the main looper's clock. */
    public void run(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            step();
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Runs until the activity in front is of the given class, at most the given real time. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> activityClass, long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (!activityClass.isInstance(current()) && System.currentTimeMillis() < end) {
            step();
        }
        if (!activityClass.isInstance(current())) {
            throw new AssertionError("expected " + activityClass.getSimpleName() + " in front, have " + current());
        }
        return (T) current();
    }

    /** The user answers the last permission request of the activity in front. */
    public void answerPermissions(boolean grant) {
        Activity activity = current();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            system.grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        run(0);
    }

    /**
     * The user presses the system back key. Where the activity leaves back to Android's Activity,
     * that pops the back stack of framework fragments first; Robolectric's stand-in for
     * Activity.onBackPressed only finishes, so that step is taken here.
     */
    public void back() {
        Activity activity = current();
        boolean ownBack;
        try {
            ownBack = activity.getClass().getMethod("onBackPressed").getDeclaringClass().getName().startsWith(app.getPackageName());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        if (!ownBack && activity.getFragmentManager().getBackStackEntryCount() > 0) {
            activity.getFragmentManager().popBackStackImmediate();
        } else {
            activity.onBackPressed();
        }
        run(0);
    }

    /** The app goes away as when its process ends: activities top down, then its services. */
    public void close() {
        running = null;
        if (!stack.isEmpty()) stack.peek().pause().stop();
        while (!stack.isEmpty()) stack.pop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            destroy(service);
        }
        services.clear();
        try {
            for (Service service : destroyed) {
                awaitTeardown(service);
            }
            // a new start opens the engine's command socket again once the core has let go of it
            TestDevice.waitFor(AppRunner::commandSocketFree);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void destroy(ServiceController<? extends Service> service) {
        service.destroy();
        destroyed.add(service.get());
    }

    /**
     * Waits until a destroyed LiveUSdkService's background teardown has run: its SmartManager
     * posts AudioRouter.release (the headset receiver, the IFB decoder) to its worker thread and
     * quits that thread.
     */
    public static void awaitTeardown(Service service) throws InterruptedException {
        if (!(service instanceof LiveUSdkService)) return;
        try {
            Field manager = LiveUSdkService.class.getDeclaredField("smartManager");
            manager.setAccessible(true);
            Object smart = manager.get(service);
            Field worker = smart.getClass().getDeclaredField("workerThread");
            worker.setAccessible(true);
            Thread thread = (Thread) worker.get(smart);
            thread.join(15000);
            if (thread.isAlive()) throw new AssertionError("the service's worker did not end");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean commandSocketFree() {
        try (DatagramSocket socket = new DatagramSocket(49556)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        answerRequests();
        if (current() != null) giveSurfaces(current().getWindow().getDecorView());
        // the app's own running task and its top activity, as ActivityManager reports it: none
        // while no activity of the app runs
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = stack.isEmpty() ? null : current().getComponentName();
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(stack.isEmpty() ? Collections.emptyList() : Collections.singletonList(task));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void answerRequests() {
        Intent intent;
        while ((intent = system.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) destroy(service);
        }
        for (Intent started : drain(system::getNextStartedService)) {
            startService(started);
        }
        // A connection unbound since is answered again when it binds again.
        Set<ServiceConnection> bound = Collections.newSetFromMap(new IdentityHashMap<>());
        bound.addAll(system.getBoundServiceConnections());
        served.retainAll(bound);
        for (ServiceConnection connection : new ArrayList<>(system.getBoundServiceConnections())) {
            if (served.add(connection)) {
                // screens bind LiveUSdkService; the service itself binds LocationService
                ComponentName component = connection.getClass().getEnclosingClass() == LiveUSdkService.class
                        ? locationService : boundService;
                ServiceController<? extends Service> service = services.get(component);
                if (service == null) {
                    service = create(new Intent().setComponent(component));
                }
                connection.onServiceConnected(component, service.get().onBind(service.getIntent()));
            }
        }
        for (Intent started : drain(system::getNextStartedActivity)) {
            startActivity(started);
        }
        // Finished activities go, and the one below comes back to the front.
        boolean front = true;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                if (front) controller.pause();
                controller.stop().destroy();
                stack.remove(controller);
                if (front && !stack.isEmpty()) stack.peek().restart().resume();
            }
            front = false;
        }
    }

    /** As the window's renderer does when it draws: a TextureView laid out on screen gets its surface. */
    private static void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (!texture.isAvailable() && texture.getSurfaceTextureListener() != null
                    && texture.isAttachedToWindow() && texture.getWidth() > 0) {
                SurfaceTexture surface = new SurfaceTexture(0);
                texture.setSurfaceTexture(surface);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) giveSurfaces(group.getChildAt(i));
        }
    }

    /** The binder of the given service when it runs and someone has bound it (peekService). */
    IBinder peek(Intent intent) {
        ServiceController<? extends Service> service = services.get(intent.getComponent());
        return service != null && !served.isEmpty() ? service.get().onBind(intent) : null;
    }

    /** Robolectric hands out the most recent request first; Android serves them in order. */
    private static List<Intent> drain(java.util.function.Supplier<Intent> next) {
        List<Intent> requests = new ArrayList<>();
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            requests.add(0, intent);
        }
        return requests;
    }

    private ServiceController<? extends Service> create(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            services.put(intent.getComponent(), service);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            otherApps.add(intent);
            return;
        }
        ServiceController<? extends Service> service = services.get(component);
        if (service == null) service = create(intent);
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            otherApps.add(intent);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null) below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.push(controller);
            if (below != null) {
                below.stop();
                if (below.get().isFinishing()) {
                    below.destroy();
                    stack.remove(below);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts shown by visible views of the activity in front, top to bottom in view order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the window of the activity in front into target/name. */
    public File screenshot(String name) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
