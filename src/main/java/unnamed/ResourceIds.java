/*
 * Constant holder that re-exports the promolib_version string id as libVersionNumber.
 */
package unnamed;

import ru.yandex.afisha.R;

/**
 * Resources of the promo library.
 */
public final class ResourceIds {

    public static final int libVersionNumber = R.string.promolib_version;

    private ResourceIds() {
    }
}
