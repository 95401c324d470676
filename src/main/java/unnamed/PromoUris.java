/*
 * Fills a format template with a package name and, if ids are given, only the first id, then
 * parses it; further ids are ignored.
 */
package unnamed;

import android.net.Uri;

/**
 * The promo library provider URIs of a host package.
 */
final class PromoUris {

    private PromoUris() {
    }

    /** A URI template of YPLContentProvider filled in for a package (and an id). */
    static Uri of(String template, String packageName, String... id) {
        return Uri.parse(id.length == 0 ? String.format(template, packageName) : String.format(template, packageName, id[0]));
    }
}
