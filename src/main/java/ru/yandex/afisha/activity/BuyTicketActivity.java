/*
 * Shows a ticket purchase page in a WebView and closes when there is nothing to open or navigation
 * returns home. onCreate picks the start URL from the intent extras: a kassa id fills a fixed
 * template, otherwise a ScheduleUrl that allows buying supplies its own URL, otherwise the
 * activity finishes at once. KassaWebViewClient then decides every navigation, and the chrome
 * client turns page alerts and confirms into native dialogs while page progress drives a
 * LoadingView.
 */
package ru.yandex.afisha.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.ScheduleUrl;
import ru.yandex.afisha.util.StatUtils;
import ru.yandex.afisha.util.Utils;
import ru.yandex.afisha.view.LoadingView;

public class BuyTicketActivity extends BaseActivity {
    /**
     * Intent extra keys read in onCreate; when both are set, KASSID_EXTRA takes precedence.
     */
    public static final String SCHEDULE_URL_EXTRA = "scheduleUrl";
    public static final String KASSID_EXTRA = "kassId";

    private static final String TAG = "[YAfisha:BuyTicketActivity]";
    /**
     * Format arguments in order: host, widget key, device type, session id. onCreate fills the
     * session id with the kassa id extra.
     */
    private static final String URL_FOR_TICKET_PURCHASE = "https://%1$s/ticket_purchase?WidgetKey=%2$s&DeviceType=%3$s&sessionid=%4$s";
    private static final String TABLET_KEY = "Tablet";
    private static final String MOBILE_KEY = "Mobile";
    private static final String WIDGET_KEY = "YOUR_WIDGET_KEY";
    private static final String STARTUP_URL = YAApplication.getResourceString(R.string.startup_url);

    private WebView webView;
    private LoadingView progress;
    /**
     * Kept from the intent so that KassaWebViewClient can compare each navigation against its home
     * URL.
     */
    private ScheduleUrl scheduleUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatUtils.logEvent(getString(R.string.navigate_to_tickets_event));
        setContentView(R.layout.activity_buy_ticket);

        progress = (LoadingView)findViewById(R.id.loading_layout);
        webView = (WebView) findViewById(R.id.webview);

        webView.setWebViewClient(new KassaWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(BuyTicketActivity.this)
                        .setTitle(R.string.webview_alert_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.confirm();
                            }
                        })
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK resolves the page's confirm() as true; Cancel, back or a tap outside resolve it as false.
                new AlertDialog.Builder(BuyTicketActivity.this)
                        .setTitle(R.string.webview_alert_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // Above 65 percent the page counts as usable; for example 66 hides the loading
                // view, while 65 or below shows it.
                if (newProgress > 65) {
                   progress.hide();
                } else {
                   progress.show();
                }
            }
        });
        // Pages may run scripts and may open windows from JavaScript without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String kassId = getIntent().getStringExtra(KASSID_EXTRA);
        scheduleUrl = (ScheduleUrl) getIntent().getParcelableExtra(SCHEDULE_URL_EXTRA);

        // A non-empty kassa id comes first, then a ScheduleUrl whose isCanBuy is true. Example: on
        // a phone with id 42 the template ends in
        // ticket_purchase?WidgetKey=...&DeviceType=Mobile&sessionid=42.
        if (!TextUtils.isEmpty(kassId)) {
            String url = String.format(URL_FOR_TICKET_PURCHASE, STARTUP_URL, WIDGET_KEY, Utils.isTablet(this) ? TABLET_KEY : MOBILE_KEY, kassId);
            Log.d(TAG, "opening kassa url: " + url);
            webView.loadUrl(url);
        } else if (scheduleUrl != null && scheduleUrl.isCanBuy()) {
            Log.d(TAG, "opening kassa url: " + scheduleUrl.getUrl());
            webView.loadUrl(scheduleUrl.getUrl());
        } else {
            Log.d(TAG, "has no extras. finish");
            finish();
        }
    }

    private class KassaWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancels the load on any certificate error, so a page with a certificate problem is
            // not shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!TextUtils.isEmpty(url)) {
				// Any URL containing tel: opens the dialer instead of being loaded.
				if (url.indexOf("tel:") > -1) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				} else if (scheduleUrl != null && !TextUtils.isEmpty(scheduleUrl.getHomeUrl())) {
                    // Location parameters are cut off before comparing with the home URL. Example:
                    // home?a=1&Latitude=55&Longitude=37 gives pos at &Latitude and compares
                    // home?a=1. If either marker is absent, min is -1 and the whole URL is
                    // compared.
                    int pos = Math.min(url.indexOf("&Latitude"), url.indexOf("&Longitude"));
                    String urlWithoutLocation = pos > 0 ? url.substring(0, pos) : url;

                    // Reaching the home page, in any letter case, ends the purchase flow, so the
                    // activity closes instead of loading it.
                    if (scheduleUrl.getHomeUrl().equalsIgnoreCase(urlWithoutLocation)) {
                        finish();
                    } else {
                        view.loadUrl(url);
                    }
                } else {
					view.loadUrl(url);
				}
            }
            return true;
        }

    }
}
