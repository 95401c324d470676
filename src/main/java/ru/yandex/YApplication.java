/*
 * Application subclass that at startup sets up the cache provider, logging and search library,
 * reads a splash count from manifest metadata or an integer resource, registers search providers
 * according to granted permissions, then initializes the clid registry and settings. Static
 * helpers share the stored application context and splash count. maybeShowSplash and
 * reportSplashState test the same three SplashState conditions in the same order. Their results
 * are reported as numeric codes to StatsReporter.
 */
package ru.yandex;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import ru.yandex.common.cache.CacheProvider;
import ru.yandex.common.clid.ClidService;
import ru.yandex.searchlib.notification.SplashActivity;
import ru.yandex.searchlib.search.applications.ApplicationsSearchProvider;
import ru.yandex.searchlib.search.browser.BrowserSearchProvider;
import ru.yandex.searchlib.search.contacts.ContactsSearchProvider;
import ru.yandex.searchlib.search.sms.SmsSearchProvider;
import ru.yandex.searchlib.search.suggest.SuggestionsSearchProvider;

import unnamed.Logger;
import unnamed.Strings;
import unnamed.ClidRegistry;
import unnamed.SearchLib;
import unnamed.SettingsRegistry;
import unnamed.Permissions;
import unnamed.SettingsDefaults;
import unnamed.SearchProviders;
import unnamed.StatsReporter;
import unnamed.SplashState;
import unnamed.ClidUpdateListener;
import unnamed.StartupTask;
import unnamed.DelayedTask;
import unnamed.SplashClidListener;

public class YApplication extends Application {

	/**
	 * Stays -1 until onCreate loads it, and reverts to -1 whenever neither the manifest nor the
	 * resources supply a value.
	 */
	private static int splashCount = -1;
	/**
	 * Only returned by its getter and never assigned here.
	 */
	private static int splashCountDefault = -10;
	/**
	 * Non-null only while maybeShowSplash is waiting for the clid registry, so repeated calls add
	 * just one listener.
	 */
	private static SplashClidListener splashListener;

	/**
	 * Null until onCreate runs, so static helpers that dereference it throw NullPointerException
	 * if called earlier.
	 */
	protected static Context appContext;

	/**
	 * @return whether the search bar is enabled
	 * Note, default state is enabled
	 */
	public static boolean isBarEnabled() {
		return checkBarEnabled();
	}

	/**
	 * Refresh reported splash state
	 */
	public static void refreshSplashState() {
		reportSplashState();
	}

	public static int getSplashCount() {
		return splashCount;
	}
	
	public static int getSplashCountDefault() {
		return splashCountDefault;
	}

	/**
	 * Shows the splash when the clid registry is ready and the splash is due,
	 * otherwise waits for the registry and requests a clid update
	 */
	public static void maybeShowSplash() {
		// Only shows the splash when the screen is on, the splash time is still Long.MAX_VALUE and
		// the shown count is within the splash count; after showing, the current time is stored,
		// so it is not shown again.
		if (ClidRegistry.isReady()) {

			// SplashState is refreshed before the report and checks below read it.
			SplashState.update();

			reportSplashState();

			Logger.d("[YSearchLib:YApplication]", "2. MAYBE SHOW SPLASH: MAX_SPLASH_COUNT: " + splashCount + " SCREEN ON: "
					+ SplashState.isScreenOn());

			Logger.d("[YSearchLib:YApplication]", "2. SPLASH TIME: " + SplashState.getSplashTime());

			// With splashCount -1 nothing is ever shown, because a shown count of 0 fails 0 <= -1;
			// with splashCount 1 the counts 0 and 1 both pass.
			if (SplashState.isScreenOn()
					&& (SplashState.getSplashTime() == Long.MAX_VALUE)
					&& SplashState.getShownCount() <= splashCount) {
				SplashActivity.startSplash();
				SplashState.incrementShownCount();
				// Storing a real time moves the splash time off Long.MAX_VALUE, which blocks every
				// later show.
				SplashState.setSplashTime(System.currentTimeMillis());
			}
			ClidRegistry.getInstance().removeListener(splashListener);
			splashListener = null;
		} else if (splashListener == null) {

			splashListener = new SplashClidListener();

			// Registered before the update request so a fast update is not missed.
			ClidRegistry.getInstance().addListener(splashListener);
			ClidService.requestClidUpdate();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first because the static helpers and the code below read appContext.
		appContext = getApplicationContext();
		
		CacheProvider.init(this,
			"ru.yandex.searchlib.cache_provider",
			"yamobile_cache");

		Logger.configure("enable_logging",
			"yamobile/log");
		
		Logger.d("[YSearchLib:YApplication]", this.getPackageName()
			+ " ON CREATE");

		SearchLib.init(appContext);

		try {
			ApplicationInfo appInfo = YApplication.appContext.getPackageManager()
				.getApplicationInfo(
					YApplication.appContext.getPackageName(),
					PackageManager.GET_META_DATA);

			if (appInfo.metaData != null) {
				// getInt returns -1 when the key is absent.
				splashCount = appInfo.metaData.getInt(
					"ru.yandex.nbar.splash.count",
					-1);
			} else {
				splashCount = -1;
			}

		} catch (PackageManager.NameNotFoundException e) {
			splashCount = -1;
			Logger.d("[YSearchLib:YApplication]", "Splash count is not found in AndroidManifest", e);
		}

		try {
			// An explicit manifest value of -1 also falls through to the resource lookup.
			if (splashCount == -1) {
				// fall back to an integer resource named after the manifest key
				splashCount = YApplication.appContext.getResources()
					.getInteger(
						YApplication.appContext.getResources()
							.getIdentifier(
								"ru.yandex.nbar.splash.count"
									.replace(".", "_"),
								"integer",
								YApplication.appContext.getPackageName()));
			}
		} catch (android.content.res.Resources.NotFoundException e) {
			splashCount = -1;
			Logger.d("[YSearchLib:YApplication]", "Splash count is not found in Resources", e);
		}

		// Suggestions and applications are always registered, while the browser, contacts and SMS
		// providers are added only when their read permission is held.
		SearchProviders.register(SuggestionsSearchProvider.class);
		if (Permissions.hasPermission(appContext, "com.android.browser.permission.READ_HISTORY_BOOKMARKS")) {
			SearchProviders.register(BrowserSearchProvider.class);
		}
		SearchProviders.register(ApplicationsSearchProvider.class);
		if (Permissions.hasPermission(appContext, "android.permission.READ_CONTACTS")) {
			SearchProviders.register(ContactsSearchProvider.class);
		}
		if (Permissions.hasPermission(appContext, "android.permission.READ_SMS")) {
			SearchProviders.register(SmsSearchProvider.class);
		}

		// Initialized before the settings call below, because getSearchPluginPackage queries this
		// registry.
		ClidRegistry.getInstance().initialize();

		SettingsRegistry.getInstance().register(appContext, "settings",
		        SearchLib.createSettings(
		                SettingsDefaults.settingsKey,
		                SettingsDefaults.settingsValue,
		                getSearchPluginPackage()));
		ClidRegistry.getInstance().addListener(
			new ClidUpdateListener());

		// Runs the startup task after 100 ms on the main thread's looper.
		new Handler().postDelayed(
			new StartupTask(),
			1000 / 10);

		SplashState.initialize();
	}

	public final static String getSearchPluginPackage() {
		return ClidRegistry.getInstance().getClid("ru.yandex.searchplugin",
			ClidRegistry.CLID_TYPE);
	}

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		StatsReporter.getInstance(
			this)
			.release();
	}

	/**
	 * reports splash state
	 */
	private static void reportSplashState() {
		// The first failing show condition picks the code (5, then 6, then 7), and 0 means a
		// splash is allowed; a stored splash time reports 5 even when the screen is off.
		if (SplashState.getSplashTime() != Long.MAX_VALUE) {
			StatsReporter.getInstance(
				appContext)
				.reportSplashState(
					5);
		} else if (!SplashState.isScreenOn()) {
			StatsReporter.getInstance(
				appContext)
				.reportSplashState(
					6);
		} else if (SplashState.getShownCount() > splashCount) {
			StatsReporter.getInstance(
				appContext)
				.reportSplashState(
					7);
		} else {
			StatsReporter.getInstance(
				appContext)
				.reportSplashState(
					0);
		}
	}

	/**
	 * posts a delayed task to run after 500 ms
	 */
	public static void scheduleDelayedAction() {
		// new Handler() binds to the calling thread's looper, so this must be called from a thread
		// that has one, such as the main thread.
		new Handler().postDelayed(
			new DelayedTask(),
			500);
	}

	/**
	 * Determine if bar should be shown
	 * 
	 * @return false only if the "enable_bar" string resource is "false"
	 */
	private static boolean checkBarEnabled() {
		boolean enableBar = true; 
		try {
			// A missing "enable_bar" gives identifier 0, getString then throws NotFoundException,
			// and the bar stays enabled.
			String enableBarString = 
				appContext.getString(appContext.getResources()
					.getIdentifier("enable_bar", "string", appContext.getPackageName()));
			// Only the exact lowercase text "false" disables the bar; "False" leaves it enabled.
			if ("false".equals(enableBarString)) {
				enableBar = false;
			}
		} catch (android.content.res.Resources.NotFoundException e) {
			enableBar = true;
		}
		return enableBar; // enable bar by default
	}

	/**
	 * 
	 * @param resId resource id
	 * @return String by resource id
	 */
	public static String getResourceString(int resId) {
		return appContext.getString(
			resId);
	}

	/**
	 * 
	 * @return integer parsed from a string resource
	 */
	public static int getResourceInt() {
		int resId = Strings.numericValue;
		// Integer.parseInt throws NumberFormatException if the string is not a plain integer.
		return Integer.parseInt(appContext.getString(resId));
	}
}
