/*
 * Handles the new-campaigns cause by giving every library host its own copy: each campaign in the
 * CAMPAIGNS list is inserted into each host's NEW_CAMPAIGN_URI.
 */
package unnamed;

import android.content.ContentValues;

import com.yandex.promolib.contentprovider.YPLContentProvider;

import java.util.ArrayList;

/**
 * New campaigns arrived: each host of the library stores them.
 */
public class NewCampaignsHandler extends CauseHandler {
    @Override
    public void handle() {
        ArrayList<ContentValues> campaigns = extras.getParcelableArrayList("CAMPAIGNS");
        if (campaigns == null) {
            return;
        }
        // With H hosts and C campaigns this makes H × C inserts. The host list also holds this
        // package once PackageUtils.initialize has set it.
        for (String host : PackageUtils.getHostPackages(context)) {
            for (ContentValues campaign : campaigns) {
                context.getContentResolver().insert(PromoUris.of(YPLContentProvider.NEW_CAMPAIGN_URI, host), campaign);
            }
        }
    }
}
