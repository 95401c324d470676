/*
 * Binds to the clid service of every tracked package other than this one, each with a fresh
 * ClidServiceConnection that puts the answer into ClidRegistry and then unbinds.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ru.yandex.common.clid.ClidService;

/**
 * Asks the clid service of every other application with the library for its clids.
 */
public class DelayedClidTask implements Runnable {

    private final Context context;

    public DelayedClidTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        for (String packageName : ClidPackageTracker.getInstance().getTrackedPackages()) {
            if (!packageName.equals(context.getPackageName())) {
                Intent intent = new Intent(ClidPackageTracker.CLID_SERVICE_ACTION)
                        .setComponent(new ComponentName(packageName, ClidService.class.getName()));
                context.getApplicationContext().bindService(intent, new ClidServiceConnection(), Context.BIND_AUTO_CREATE);
            }
        }
    }
}
