/*
 * Wraps one Context and forwards permission, package-info and label lookups to its PackageManager.
 * It adds two checks: whether the current Binder caller is an instant app, and whether a uid owns
 * a package. Same-process callers of the instant-app check are handed to InstantAppDetector, while
 * other callers are resolved by uid through the package manager. Lookups that name a missing
 * package pass PackageManager.NameNotFoundException on to the caller.
 */
package app.context;

import util.VersionUtil;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import java.util.Objects;

public class ContextHelper {

    protected final Context context;

    public ContextHelper(Context context) {
        this.context = context;
    }

    /**
     * Despite the name, this checks the Binder caller during an incoming IPC, and checks this app
     * only when no IPC is in progress.
     */
    public int checkSelfPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission);
    }

    public int checkPackagePermission(String permission, String packageName) {
        return context.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Looks the package up with flags 0 only to get the ApplicationInfo that the label lookup
        // needs.
        return context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public boolean isCallerInstantApp() {
        // Outside a Binder call the calling uid equals this process's uid, so this branch also
        // covers plain local calls.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppDetector.isInstantApp(context);
        }
        // Below Android O, or when the uid maps to no name, a foreign caller is reported as not
        // instant.
        if (VersionUtil.isAtLeastO()) {
            String callingPackage = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (callingPackage != null) {
                return context.getPackageManager().isInstantApp(callingPackage);
            }
        }
        return false;
    }

    public final boolean isPackageOfUid(int uid, String packageName) {
        // From KitKat, AppOpsManager.checkPackage throws SecurityException when the package does
        // not belong to the uid, which becomes false; a missing app-ops service fails with
        // NullPointerException instead.
        if (VersionUtil.isAtLeastKitKat()) {
            try {
                ((AppOpsManager) Objects.requireNonNull(context.getSystemService(Context.APP_OPS_SERVICE), "context.getSystemService(Context.APP_OPS_SERVICE) is null")).checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            PackageManager packageManager = context.getPackageManager();
            String[] packages = packageManager.getPackagesForUid(uid);
            // Older releases scan the uid's package list, and a null name or a uid with no
            // packages gives false.
            if (packageName == null || packages == null) {
                return false;
            }
            for (int i = 0; i < packages.length; i++) {
                if (packageName.equals(packages[i])) {
                    return true;
                }
            }
            return false;
        }
    }
}
