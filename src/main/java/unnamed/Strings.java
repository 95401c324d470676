/*
 * Constant holder that re-exports four string ids, two of them error texts, under shorter names;
 * it cannot be instantiated.
 */
package unnamed;

import ru.yandex.afisha.R;

public final class Strings {
    public static final int numericValue = R.string.searchlib_numeric_value;
    public static final int SPEECH_PROMPT = R.string.searchlib_speech_prompt;
    public static final int ERROR_NETWORK = R.string.searchlib_error_network;
    public static final int ERROR_GENERAL = R.string.searchlib_error_general;

    private Strings() {
    }
}
