/*
 * Reads the CAMPAIGN_ID extra and sends one content-provider update, with null values, to each
 * host package's inactive-campaigns URI built by PromoUris. withContext and withExtras must run
 * before handle.
 */
package unnamed;

import com.yandex.promolib.contentprovider.YPLContentProvider;

/**
 * A campaign ended: it is marked inactive in every host of the library.
 */
public class BannerInactiveHandler extends CauseHandler {
    @Override
    public void handle() {
        String campaign = extras.getString("CAMPAIGN_ID");
        for (String host : PackageUtils.getHostPackages(context)) {
            context.getContentResolver().update(PromoUris.of(YPLContentProvider.INACTIVE_CAMPAIGNS_URI, host, campaign), null, null, null);
        }
    }
}
