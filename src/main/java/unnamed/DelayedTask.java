/*
 * A Runnable that calls YApplication.refreshSplashState when it runs.
 */
package unnamed;

import ru.yandex.YApplication;

/**
 * Reports the splash state again, after a delay.
 */
public class DelayedTask implements Runnable {
    @Override
    public void run() {
        YApplication.refreshSplashState();
    }
}
