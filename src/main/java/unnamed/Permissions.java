/*
 * Tells whether a permission is granted to the binder caller or, outside a binder call, to this
 * application, by comparing against PERMISSION_GRANTED.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Permissions {

    private Permissions() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
