/*
 * Reacts to system package and boot broadcasts by keeping the clid package tracker, the clid
 * registry and clid updates in step with what is installed. Removal and installation refresh the
 * registry. Installing or replacing any package listed in ClidSettings asks ClidService for a clid
 * update. Replacement also cancels the search notification. Boot and external-storage broadcasts
 * are only logged.
 */
package ru.yandex.common.clid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.yandex.YApplication;
import ru.yandex.searchlib.notification.NotificationService;

import unnamed.ClidPackageTracker;
import unnamed.ClidRegistry;
import unnamed.ClidSettings;
import unnamed.Logger;

public class ClidBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (null != intent && null != action)
        {
            final String TAG = "[YSearchLib:ClidBroadcastReceiver]";

            Logger.d(TAG, context.getPackageName() + " onReceive ACTION: " + action);

            if ("ru.yandex.common.clid.intent.CLIDABLE".equals(action))
            {
                // nothing to do for this action
            }
            else if (Intent.ACTION_PACKAGE_REMOVED.equals(action))
            {
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                boolean removed = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, true);

                // A missing EXTRA_DATA_REMOVED counts as removed. An in-place upgrade that keeps
                // data (replacing true, data removed false) is skipped, while a full uninstall is
                // handled (replacing false).
                if (removed || !replacing)
                {
                    // Package broadcasts carry a "package:" URI, so the scheme-specific part is
                    // the package name.
                    String packageName = intent.getData().getEncodedSchemeSpecificPart();

                    Logger.d(TAG, context.getPackageName() + " ACTION_PACKAGE_REMOVED: >" + packageName + "<");

                    // The package is untracked before the refresh, so the rebuilt registry no
                    // longer counts it.
                    ClidPackageTracker.getInstance().remove(packageName);
                    ClidRegistry.getInstance().refresh();
                }
            }
            else if (Intent.ACTION_PACKAGE_ADDED.equals(action))
            {
                String packageName = intent.getData().getEncodedSchemeSpecificPart();

                Logger.d(TAG, context.getPackageName() + " ACTION_PACKAGE_ADDED: " + packageName);

                ClidRegistry.getInstance().refresh();

                // Only packages listed in ClidSettings trigger an update; other installs just
                // refresh the registry.
                if (ClidSettings.getPackages().contains(packageName))
                {
                    ClidService.requestClidUpdate();
                }
            }
            else if (Intent.ACTION_PACKAGE_REPLACED.equals(action))
            {
                String packageName = intent.getData().getEncodedSchemeSpecificPart();

                Logger.d(TAG, context.getPackageName() + " ACTION_PACKAGE_REPLACES: " + packageName);

                NotificationService.cancelNotification();

                // This app's own package stays tracked when it is replaced; any other replaced
                // package is untracked.
                if (!YApplication.getAppContext().getPackageName().equals(packageName))
                {
                    ClidPackageTracker.getInstance().remove(packageName);
                }

                if (ClidSettings.getPackages().contains(packageName))
                {
                    ClidService.requestClidUpdate();
                }
            }
            else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
            {
                Logger.d(TAG, context.getPackageName() + " ACTION_BOOT_COMPLETED");
            }
            else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action))
            {
                Logger.d(TAG, context.getPackageName() + " ACTION_EXTERNAL_APPLICATIONS_AVAILABLE");
            }
        }
    }
}
