/*
 * Gathers the layout resource ids of the splash and the notification.
 */
package unnamed;

import ru.yandex.afisha.R;

public final class Layouts {
    public static final int SPLASH = R.layout.searchlib_splash;
    public static final int NOTIFICATION = R.layout.searchlib_notification;

    private Layouts() {
    }
}
