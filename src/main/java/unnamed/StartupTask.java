/*
 * A Runnable whose only work is calling YApplication.maybeShowSplash on whatever thread runs it.
 */
package unnamed;

import ru.yandex.YApplication;

/**
 * Runs shortly after the application starts: the splash is offered if it is due.
 */
public class StartupTask implements Runnable {
    @Override
    public void run() {
        YApplication.maybeShowSplash();
    }
}
