/*
 * Decides whether this app runs as an instant app and keeps one cached answer in static fields
 * shared under the class lock. The answer is recomputed only when nothing is cached yet or the
 * application context differs from the one last seen. From Android O the package manager is asked;
 * before that, the answer is whether an instant-app runtime class can be loaded by the given
 * context's class loader.
 */
package app.context;

import util.VersionUtil;

import android.content.Context;

public abstract class InstantAppDetector {
    private static Context appContext;
    private static Boolean cachedResult;

    public static synchronized boolean isInstantApp(Context context) {
        boolean booleanValue;
        Context applicationContext = context.getApplicationContext();
        Context cachedContext = appContext;
        if (cachedContext == null || cachedResult == null || cachedContext != applicationContext) {
            cachedResult = null;
            if (VersionUtil.isAtLeastO()) {
                booleanValue = applicationContext.getPackageManager().isInstantApp();
            } else {
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    booleanValue = Boolean.TRUE;
                } catch (ClassNotFoundException unused) {
                    booleanValue = Boolean.FALSE;
                }
            }
            cachedResult = booleanValue;
        }
        appContext = applicationContext;
        return cachedResult.booleanValue();
    }
}
