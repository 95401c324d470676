/*
 * Applies banner and campaign events on an IntentService worker thread, one intent at a time. The
 * CAUSE extra picks one of four handlers from a static map; the chosen handler gets this service
 * and the intent's full extras and then runs. Missing intents, missing causes and causes with no
 * handler are ignored without error.
 */
package com.yandex.promolib.sync;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import unnamed.BannerInactiveHandler;
import unnamed.BannerPoppedHandler;
import unnamed.BannerReactedHandler;
import unnamed.CauseHandler;
import unnamed.NewCampaignsHandler;

public class YPLSynchronizingAdsService extends IntentService {

	private static final String logTag = YPLSynchronizingAdsService.class.getSimpleName();

	/**
	 * Handlers are created once when the class loads and shared by every intent, so each call sets
	 * context and extras again before handle.
	 */
	private static Map<String, CauseHandler> causeHandlers = new HashMap<String, CauseHandler>();
	
	static {
		causeHandlers.put("CAUSE_BANNER_POPPED", new BannerPoppedHandler());
		causeHandlers.put("CAUSE_BANNER_REACTED", new BannerReactedHandler());
		causeHandlers.put("CAUSE_BANNER_INACTIVE", new BannerInactiveHandler());
		causeHandlers.put("CAUSE_NEW_CAMPAIGNS", new NewCampaignsHandler());
	}
	
	public YPLSynchronizingAdsService() {
		super("YplSynchronizingAdsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String cause = intent.getStringExtra("CAUSE");
		if (cause == null) {
			return;
		}

		CauseHandler causeHandler = causeHandlers.get(cause);
		if (causeHandler != null) {
			causeHandler.withContext(this)
				.withExtras(intent.getExtras())
				.handle();
		}
	}
}
