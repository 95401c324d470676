/*
 * Constant holder that re-exports the library's button, promo and weather and jams informer view
 * ids under upper-case names, so callers use these constants rather than the generated ids. It
 * cannot be instantiated.
 */
package unnamed;

import ru.yandex.afisha.R;

public final class ViewIds {
    public static final int BUTTONS_ONE = R.id.searchlib_buttons_one;
    public static final int BUTTONS_TWO = R.id.searchlib_buttons_two;
    public static final int BUTTON_OK = R.id.searchlib_button_ok;
    public static final int BUTTON_CANCEL = R.id.searchlib_button_cancel;
    public static final int BUTTON_LATER = R.id.searchlib_button_later;
    public static final int PROMO = R.id.searchlib_promo;
    public static final int WEATHER_TEXT = R.id.searchlib_weather_text;
    public static final int WEATHER_ICON = R.id.searchlib_weather_icon;
    public static final int JAMS_TEXT = R.id.searchlib_jams_text;
    public static final int JAMS_ICON = R.id.searchlib_jams_icon;
    public static final int INFORMERS_CONTAINER = R.id.searchlib_informers;

    private ViewIds() {
    }
}
