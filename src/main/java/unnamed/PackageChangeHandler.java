/*
 * Copies this package's campaign and report rows into another host's provider when the SYNC_DATA
 * extra names a package other than this one. Rows are read through this package's own provider
 * authority and inserted one at a time into the target's new-campaign and reports URIs.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.yandex.promolib.contentprovider.YPLContentProvider;

/**
 * A host of the library was installed or lost its data: this owner's campaigns and reports are
 * copied into it.
 */
public class PackageChangeHandler extends CauseHandler {
    @Override
    public void handle() {
        String target = extras.getString("SYNC_DATA");
        String own = context.getPackageName();
        // With no target, or with this package as the target, there is nothing to copy.
        if (target == null || target.equals(own)) {
            return;
        }
        String authority = "content://" + own + "." + YPLContentProvider.CLASS_NAME_SUFFIX;
        copy(Uri.parse(authority + "/campaignsinfo"), PromoUris.of(YPLContentProvider.NEW_CAMPAIGN_URI, target));
        copy(Uri.parse(authority + "/reports"), Uri.parse("content://" + target + "." + YPLContentProvider.CLASS_NAME_SUFFIX + "/reports"));
    }

    private void copy(Uri from, Uri to) {
        Cursor rows = context.getContentResolver().query(from, null, null, null, null);
        // A null cursor means the copy writes nothing.
        if (rows == null) {
            return;
        }
        while (rows.moveToNext()) {
            ContentValues row = new ContentValues();
            // Each row becomes fresh ContentValues, so no column carries over from the previous
            // row.
            DatabaseUtils.cursorRowToContentValues(rows, row);
            context.getContentResolver().insert(to, row);
        }
        rows.close();
    }
}
