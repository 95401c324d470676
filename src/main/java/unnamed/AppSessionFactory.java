/*
 * Builds an AppSession for the package that runs under a calling uid.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Makes the session of the application that runs under a user id.
 */
public final class AppSessionFactory {

    private AppSessionFactory() {
    }

    /** Null when no application runs under that id. */
    public static AppSession create(Context context, PackageManager packageManager, int callingUid) {
        String[] packages = packageManager.getPackagesForUid(callingUid);
        // When several packages share the uid, the session takes the first one the package manager
        // lists; a null or empty list gives null.
        return packages == null || packages.length == 0 ? null : new AppSession(packages[0]);
    }
}
