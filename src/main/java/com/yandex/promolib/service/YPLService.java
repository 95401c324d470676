/*
 * Binder service that keeps one AppSession per calling app UID in a SparseArray guarded by lock.
 * Both binder calls first go through initBoundApplication, which finds or creates the caller's
 * session, attaches its callback and picks up an optional ResultReceiver; startUp then files a
 * pause-or-started report and starts syncing, while report hands its bundle to ReportManager.
 * onUnbind releases and drops the session whose package matches the unbinding intent.
 */
package com.yandex.promolib.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.SparseArray;

import unnamed.AppSession;
import unnamed.AppSessionFactory;
import unnamed.ClientCallback;
import unnamed.PackageUtils;
import unnamed.ReportManager;
import unnamed.SyncManager;

public class YPLService extends Service{

	private final static String LOG_TAG = YPLService.class.getSimpleName();

	SparseArray<AppSession> sessions;
	Object lock = new Object();

	SyncManager syncManager;
	ReportManager reportManager;
	ResultReceiver resultReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sessions = new SparseArray<AppSession>();
		syncManager = new SyncManager();
		reportManager = new ReportManager();
        PackageUtils.initialize(this, getPackageName());
		// Starting itself makes the service started as well as bound, so it keeps running after
		// clients unbind until it is stopped.
		startService(new Intent(this, this.getClass()));
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	private final IYPLService.Stub binder = new IYPLService.Stub(){

		public AppSession initBoundApplication(ClientCallback callback, Bundle parametersForService) {
			AppSession session;
			synchronized (lock) {
				// getCallingUid is the UID of the app making this binder call; lookup and
				// insertion share the lock so two concurrent calls from one app create only one
				// session.
				session = sessions.get(getCallingUid());
				if(session==null){
					session = AppSessionFactory.create(YPLService.this, getPackageManager(), 
							getCallingUid());
					sessions.put(getCallingUid(), session);
				}
			}
			if(null!=session)
				session.setCallback(callback);

			// The receiver field is shared by all clients, so the latest caller that supplies one
			// replaces the previous one in SyncManager.
			if(parametersForService.getParcelable("RESULT_RECEIVER_OBJ") != null){
				resultReceiver = parametersForService.getParcelable("RESULT_RECEIVER_OBJ");
				syncManager.setResultReceiver(resultReceiver);
			}

			return session;
		}
		
		@Override
		public void startUp(ClientCallback callback, Bundle parametersForSession) {
			
			AppSession session = initBoundApplication(callback, parametersForSession);
			
			Bundle parametersForStopOrStart = new Bundle();
			parametersForStopOrStart.putInt("REPORT_ACTION", ReportManager.ACTION_PAUSE_OR_STARTED);
			reportManager.handleReport(session, parametersForStopOrStart);
			syncManager.startSync(session);
			
		}

		@Override
		public void report(ClientCallback callback, Bundle parametersForReport) {
			AppSession session = initBoundApplication(callback, parametersForReport);
			reportManager.handleReport(session, parametersForReport);		
		}

	};

	@Override
	public IBinder onBind(Intent intent){
		return binder;
	}

	@Override
	public void onRebind(Intent intent){
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent){
		int foundSessionIndex = -1;
		// Sessions are keyed by UID but matched here by package, taken from the authority of the
		// binding intent's data URI.
		String callingPkg = intent.getData().getEncodedAuthority();
		synchronized (lock) {
			int appsSize = sessions.size();
			for(int i=0;i<appsSize;i++){
				int sessionKey = sessions.keyAt(i);
				if(sessions.get(sessionKey).getPackageName().equals(callingPkg)){
					foundSessionIndex = sessionKey;
					break;
				}
			}
			if(-1!=foundSessionIndex){
				sessions.get(foundSessionIndex).release();
				sessions.remove(foundSessionIndex);
			}
		}
		// Returning true asks the system to call onRebind when a client binds again later.
		return true;
	}

	@Override
	public void onDestroy(){
		syncManager.shutdown();
		reportManager.shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not sticky: if the process is killed, the system does not restart the service until it
		// is started or bound again.
		return Service.START_NOT_STICKY;
	}
}
