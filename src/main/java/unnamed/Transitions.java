/*
 * Wraps Activity.overridePendingTransition, which only has an effect right after startActivity or
 * finish.
 */
package unnamed;

import android.app.Activity;

public final class Transitions {

    private Transitions() {
    }

    /** The animations of the activity's coming and going; 0 for none. */
    public static void apply(Activity activity, int enterAnimation, int exitAnimation) {
        activity.overridePendingTransition(enterAnimation, exitAnimation);
    }
}
