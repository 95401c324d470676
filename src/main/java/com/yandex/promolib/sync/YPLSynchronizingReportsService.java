/*
 * Applies report events on an IntentService worker thread, one intent at a time, choosing a
 * handler from a static map by the CAUSE extra and passing it this service and the intent's
 * extras; unknown or missing causes are ignored.
 */
package com.yandex.promolib.sync;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import unnamed.CauseHandler;
import unnamed.ReportLuckyHandler;
import unnamed.ReportUnluckyHandler;
import unnamed.ReportsNeedMarkHandler;

public class YPLSynchronizingReportsService extends IntentService {

	private static final String logTag = YPLSynchronizingReportsService.class.getSimpleName();

	private static Map<String, CauseHandler> causeHandlers = new HashMap<String, CauseHandler>();
	
	static {
		causeHandlers.put("CAUSE_REPORT_LUCKY", new ReportLuckyHandler());
		causeHandlers.put("CAUSE_REPORT_UNLUCKY", new ReportUnluckyHandler());
		causeHandlers.put("CAUSE_REPORTS_NEED_MARK", new ReportsNeedMarkHandler());
		// Pause-or-started reports get a second ReportUnluckyHandler instance, so they are handled
		// the same way as unlucky reports.
		causeHandlers.put("CAUSE_REPORT_PAUSE_OR_STARTED", 
				new ReportUnluckyHandler());
	}
	
	public YPLSynchronizingReportsService() {
		super("YplSynchronizingReportsService");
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
