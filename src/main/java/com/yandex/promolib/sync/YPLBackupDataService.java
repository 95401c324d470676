/*
 * Handles package-change work on an IntentService worker thread, one intent at a time: the CAUSE
 * extra, which YPLSyncReceiver sets to the broadcast action, picks a handler from a static map,
 * and that handler receives this service and all the intent's extras. Intents with no CAUSE or an
 * unmapped one are dropped.
 */
package com.yandex.promolib.sync;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import unnamed.CauseHandler;
import unnamed.PackageChangeHandler;

public class YPLBackupDataService extends IntentService {

	private static final String logTag = YPLBackupDataService.class.getSimpleName();

	private static Map<String, CauseHandler> causeHandlers = new HashMap<String, CauseHandler>();
	
	static {
		causeHandlers.put(Intent.ACTION_PACKAGE_ADDED, new PackageChangeHandler());
		causeHandlers.put(Intent.ACTION_PACKAGE_DATA_CLEARED, new PackageChangeHandler());
	}
	
	public YPLBackupDataService() {
		super("YplBackupDataService");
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
