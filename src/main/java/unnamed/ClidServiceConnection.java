/*
 * Handles one bound clid service: on connect it copies the remote clid list into the registry,
 * marks the registry ready even when the binder is null or the call failed, and then unbinds
 * itself.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ru.yandex.YApplication;
import ru.yandex.common.clid.IClidService;

/**
 * Takes the clids that a clid service hands over into the registry, which is then ready, and
 * unbinds.
 */
public class ClidServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service != null) {
            try {
                ClidRegistry.getInstance().putClids(IClidService.Stub.asInterface(service).getClids());
            } catch (RemoteException e) {
                Logger.e("[YSearchLib:ClidServiceConnection]", "clid service failed: " + e);
            }
        }
        // The first answering service makes the registry ready; later connections find no waiting
        // callbacks and only notify listeners again.
        ClidRegistry.getInstance().setReady();
        YApplication.getAppContext().unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
