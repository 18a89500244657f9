package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Reads installed packages' signing certificates.
 */
public final class PackageChecker {

    /**
     * @return the hash code of the package's first signing certificate, or 0 when the package is
     * not installed or unsigned
     */
    public static int getPackageSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            return signatures != null && signatures.length > 0 ? signatures[0].hashCode() : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
