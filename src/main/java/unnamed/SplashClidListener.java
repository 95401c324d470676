/*
 * A clid listener that calls YApplication.maybeShowSplash only once ClidRegistry.isReady is true;
 * earlier updates are ignored.
 */
package unnamed;

import ru.yandex.YApplication;

/**
 * Waits for the clid registry, then offers the splash again.
 */
public class SplashClidListener implements ClidRegistry.Listener {

    @Override
    public void onClidsUpdated() {
        if (ClidRegistry.isReady()) {
            YApplication.maybeShowSplash();
        }
    }
}
