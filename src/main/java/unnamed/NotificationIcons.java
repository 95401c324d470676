/*
 * Constant holder that re-exports one drawable id as ICON; it cannot be instantiated.
 */
package unnamed;

import ru.yandex.afisha.R;

public final class NotificationIcons {
    public static final int ICON = R.drawable.searchlib_notification_icon;

    private NotificationIcons() {
    }
}
