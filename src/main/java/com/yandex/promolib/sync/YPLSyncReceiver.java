/*
 * Turns package-added and data-cleared broadcasts for packages this app owns, as judged by
 * PackageUtils.getOwnerPackage, into a start of YPLBackupDataService carrying the affected package
 * name and the action as its cause.
 */
package com.yandex.promolib.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.PackageUtils;

public class YPLSyncReceiver extends BroadcastReceiver {

	private static final String logTag = YPLSyncReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String syncFromPkg = intent.getStringExtra("SYNC_FROM_PKG");
		String ownPkg = context.getPackageName();

		// Broadcasts tagged as sent from this same package are skipped.
		if (syncFromPkg != null && syncFromPkg.equals(ownPkg)) {
			return;
		}

		boolean proceedAction = false; 
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			proceedAction = true;
		}
		if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
			proceedAction = true;
		}

		if (proceedAction) {
			//Determine which package was affected
			String data = intent.getDataString();
			// Keeps everything after the first colon: package:com.example.app gives
			// com.example.app, and a string with no colon is kept whole because indexOf returns
			// -1.
			String affectedPkgName = data.substring(data.indexOf(":") + 1, data.length());

			String affectedPkgOwnerPackage = PackageUtils.getOwnerPackage(context, affectedPkgName); 

			if (ownPkg.equals(affectedPkgOwnerPackage)) { //filtering all other packages that don't belong to us

				// Added to the incoming intent before its extras are copied, which also makes sure
				// getExtras below is not null.
				intent.putExtra("SYNC_DATA", affectedPkgName);

				Intent backupDataServiceIntent = new Intent(context, YPLBackupDataService.class);
				backupDataServiceIntent.putExtras(intent.getExtras());

				// Set after copying, so these values override any SYNC_FROM_PKG or CAUSE already
				// in the broadcast's extras.
				backupDataServiceIntent.putExtra("SYNC_FROM_PKG", context.getPackageName());
				backupDataServiceIntent.putExtra("CAUSE", intent.getAction());

				context.startService(backupDataServiceIntent);
			}
		}
	}
}
