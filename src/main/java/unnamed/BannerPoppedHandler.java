/*
 * Reads the CAMPAIGN_ID extra and sends one content-provider update, with null values, to each
 * host package's increase-exposure URI built by PromoUris. Context and extras must be set before
 * handle runs.
 */
package unnamed;

import com.yandex.promolib.contentprovider.YPLContentProvider;

/**
 * A campaign's banner was shown: its exposure grows in every host of the library.
 */
public class BannerPoppedHandler extends CauseHandler {
    @Override
    public void handle() {
        String campaign = extras.getString("CAMPAIGN_ID");
        for (String host : PackageUtils.getHostPackages(context)) {
            context.getContentResolver().update(PromoUris.of(YPLContentProvider.INCREASE_EXPOSURE_URI, host, campaign), null, null, null);
        }
    }
}
