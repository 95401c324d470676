/*
 * Receives broadcasts and logs the incoming action, with separate log lines for boot completed and
 * external applications available. Then, whatever the action, it hands off to
 * NotificationService.startFromBroadcast, which decides whether the notification service actually
 * starts.
 */
package ru.yandex.searchlib.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.d("[YSearchLib:NotificationBroadcastReceiver]", context.getPackageName() + " onReceive");

        if (intent != null) {
            Logger.d("[YSearchLib:NotificationBroadcastReceiver]", context.getPackageName() + " RECEIVE ACTION: " + intent.getAction());
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Logger.d("[YSearchLib:NotificationBroadcastReceiver]", context.getPackageName() + " ACTION_BOOT_COMPLETED");
        }

        if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(
                intent.getAction())) {
            Logger.d("[YSearchLib:NotificationBroadcastReceiver]", context.getPackageName() + " ACTION_EXTERNAL_APPLICATIONS_AVAILABLE");
        }

        // Reached for every received action. The receiver makes no decision itself; the clid and
        // preference checks happen in maybeStartService.
        NotificationService.startFromBroadcast();

    }

}
