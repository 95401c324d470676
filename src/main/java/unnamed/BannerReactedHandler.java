/*
 * Reads the CAMPAIGN_ID extra and issues one content-provider delete against each host package's
 * delete-campaign URI built by PromoUris. Context and extras must be set before handle runs.
 */
package unnamed;

import com.yandex.promolib.contentprovider.YPLContentProvider;

/**
 * The user acted on a campaign's banner: it is not shown again, in any host of the library.
 */
public class BannerReactedHandler extends CauseHandler {
    @Override
    public void handle() {
        String campaign = extras.getString("CAMPAIGN_ID");
        for (String host : PackageUtils.getHostPackages(context)) {
            context.getContentResolver().delete(PromoUris.of(YPLContentProvider.DELETE_CAMPAIGN_URI, host, campaign), null, null);
        }
    }
}
