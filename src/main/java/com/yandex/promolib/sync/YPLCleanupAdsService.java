/*
 * Runs report cleanup on an IntentService worker thread: an intent whose CAUSE extra is
 * CAUSE_REPORTS_NEED_CLEANUP goes to ReportsCleanupHandler with this service and the intent's
 * extras, and any other or missing cause is ignored.
 */
package com.yandex.promolib.sync;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import unnamed.CauseHandler;
import unnamed.ReportsCleanupHandler;

public class YPLCleanupAdsService extends IntentService {

	private static final String logTag = YPLCleanupAdsService.class.getSimpleName();

	/**
	 * Static, so the handler instance is built once and reused for every intent.
	 */
	private static Map<String, CauseHandler> causeHandlers = new HashMap<String, CauseHandler>();
	
	static {
		causeHandlers.put("CAUSE_REPORTS_NEED_CLEANUP", new ReportsCleanupHandler());
	}
	
	public YPLCleanupAdsService() {
		super("YplCleanupAdsService");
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
