package com.lu.smartHD;

import app.ui.Id;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher would (see AppRunner), lets the splash screen hand over to
 * MainActivity, prints the activity in front and the texts on screen and writes a PNG of its
 * window to target/. A first run shows the tour over MainActivity; the launcher then leaves the
 * tour with back and shows MainActivity too, then MainActivity with its camera menu open. Not a
 * test: Surefire's default includes skip it; run it with {@code mvn -q test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppRunner app = AppRunner.start();
        app.waitFor(MainActivity.class, 30000);
        app.run(2000);
        show(app, "app-launch.png");
        if (app.current() instanceof TourActivity) {
            app.back();
            app.run(1000);
            show(app, "app-main.png");
        }
        // the camera menu open
        app.current().findViewById(Id.moreToggle).performClick();
        app.run(500);
        show(app, "app-menu.png");
    }

    private static void show(AppRunner app, String png) throws Exception {
        System.out.println("In front: " + app.current().getComponentName().flattenToShortString());
        for (String text : app.texts()) {
            System.out.println("  " + text);
        }
        System.out.println("Screen written to " + app.screenshot(png).getAbsolutePath());
    }
}
