/*
 * Static helpers for the app's screens and network calls. They cover encoding query text, reading
 * and reformatting the package version, screen size and density checks, and distance and time-zone
 * formatting. Others extract phone digits, set up the action bar and list footers, build link
 * rows, and send the user to a maps application or its store page. The HTTP helpers work as a
 * pair: setupParameters configures a connection before it is opened, and getJson reads its
 * response body into a JSON object. The methods keep no state between calls and share only the
 * constants declared at the top.
 */
package ru.yandex.afisha.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.afisha.R;
import ru.yandex.common.util.Log;

public class Utils {

	/**
	 * Thirty seconds in milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 30 * 1000;
	public static final String HEADER_REFER = "Referer";
	public static final String HEADER_REFER_VALUE = "afisha-android.yandex.ru";

	public static int UNDEFINED_INDEX = -1;
	public static final String MAPS_PACKAGE = "ru.yandex.yandexmaps";
	
	/**
	 * Lowest versionCode of the maps package that counts as installed.
	 */
	private static final int YANDEX_MAPS_MIN_VER = 141;

	public static final String DEFAULT_SIZE_SUFFIX = null;

	public static final Pattern pattern = Pattern
			.compile("([\\+\\d{1,}]{0,1}[0-9()][0-9()\\- \\.][0-9()\\- \\.]+[0-9])");
	/**
	 * Store page of the maps package, opened when the package is missing or too old.
	 */
	public static final Uri MAPS_URI = Uri.parse("market://details?id=" + MAPS_PACKAGE);

	public static String encodeUrl(String url) {
		// Null becomes "". cp1251 is tried first and UTF-8 only if the device lacks cp1251; if
		// both are unsupported the input comes back unencoded. For example, "a b" encodes to
		// "a+b".
		String encodedUrl = url;
		if (url == null) {
			encodedUrl = "";
		} else {
			try {
				encodedUrl = URLEncoder.encode(url, "cp1251");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				try {
					encodedUrl = URLEncoder.encode(url, "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

			}
		}
		return encodedUrl;
	}

	public static String getVersion(Activity aActivity) {
		PackageManager manager = aActivity.getPackageManager();
		PackageInfo info;
		// "???" is returned when the package lookup fails; a package without a versionName yields
		// null.
		String version = "???";
		try {
			info = manager.getPackageInfo(aActivity.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
	
	public static String getVersionThreeDigits(Activity aActivity) {
		PackageManager manager = aActivity.getPackageManager();
		PackageInfo info;
		// Keeps only the digits of versionName and pads them on the left to at least three: "1.2"
		// becomes "12" and then "012", while "2.10.5" becomes "2105" with no truncation. An empty
		// versionName gives "001" and a failed lookup gives "000".
		StringBuilder version = new StringBuilder("");

		try {
			info = manager.getPackageInfo(aActivity.getPackageName(), 0);
			if (TextUtils.isEmpty(info.versionName)) {
				return "001";
			}
			version = new StringBuilder(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < version.length(); i++) {
			if (!Character.isDigit(version.charAt(i))) {
				version = version.delete(i, i + 1);
				// Stepping back after a deletion re-checks the character that just moved into
				// position i.
				i--;
			}
		}
		while (version.length() < 3) {
			version.insert(0, "0");
		}
		return version.toString();
	}

	public static int getScreenWidth(Activity aActivity) {
		DisplayMetrics metrics = aActivity.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Activity aActivity) {
		DisplayMetrics metrics = aActivity.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	public static String getDistanceString(float distance, Context context) {
		String result;
		// Distance is in metres. Above 1000 it is shown in kilometres with one decimal, so 1500
		// gives "1.5" in the default locale's decimal style; exactly 1000 stays in metres, and
		// fractional metres are truncated.
		if (distance > 1000) {
			result = context.getString(R.string.cinema_km,
					String.format("%.1f", distance / 1000));
		} else {
			result = context.getString(R.string.cinema_m, (int) distance);
		}

		return result;
	}

	public static boolean isUrl(String url) {
		return url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"));
	}

	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		// Linear scan that returns the key of the first matching entry in the map's iteration
		// order. A null value matches null values, and null is returned both when nothing matches
		// and when the match has a null key.
		T key = null;
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value == null && entry.getValue() == null || (value != null && value.equals(entry.getValue()))) {
				key = entry.getKey();
				break;
			}
		}
		return key;
	}

	public static Calendar getCalendarWithOffset(int offsetInSeconds) {
		// Integer division drops minutes and truncates toward zero: 19800 seconds gives "GMT+5"
		// and -12600 gives "GMT-3".
		int offsetInHours = offsetInSeconds / 3600;

		StringBuilder timeZone = new StringBuilder("GMT");
		if (offsetInSeconds >= 0) {
			timeZone.append("+").append(offsetInHours);
		} else {
			timeZone.append("-").append(-offsetInHours);
		}

		TimeZone timeZoneOffset = TimeZone.getTimeZone(timeZone.toString());

		return Calendar.getInstance(timeZoneOffset);
	}

	/**
	 * Returns the number sequence from a phone number, keeping plus signs
	 * that precede digits.
	 */
	public static String getDigitsFromString(String phoneNumberExt) {
		// Null or empty input is returned as is. Example: "+7 (495) 123-45" yields the matches
		// "+7", "495", "123" and "45", joined as "+749512345".
		String result = phoneNumberExt;
		if (!TextUtils.isEmpty(result)) {
			Pattern p = Pattern.compile("[+]?\\d+");
			Matcher m = p.matcher(result);
			StringBuilder b = new StringBuilder();
			while (m.find()) {
				b.append(m.group());
			}

			result = b.toString();
		}
		return result;
	}

	/**
	 * Creates a tab-height footer view for a ListView
	 */
	public static View getTabSizedFooter(Context context) {
		View footer = new View(context);
		// A list footer needs the list's own layout params; the height comes from the tab height
		// dimension.
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context
				.getResources().getDimensionPixelSize(R.dimen.tab_height)));
		return footer;
	}

	public static void initializeActionBar(SherlockFragmentActivity aActivity, String aTitle) {
		final ActionBar bar = aActivity.getSupportActionBar();
		final View actionBarView = aActivity.getLayoutInflater().inflate(
				R.layout.action_bar_marquee, null);
		bar.setCustomView(actionBarView);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		final TextView title = (TextView) actionBarView.findViewById(R.id.action_bar_title);
		// Selecting the title is what lets a TextView with marquee ellipsizing scroll.
		title.setSelected(true);
		title.setText(aTitle);
	}

	private static final float NORMAL_DENSITY = 1.0f;
	public static boolean isLowDensity(Context context) {
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// True only below the baseline density of 1.0, for example at 0.75.
		return dm.density < NORMAL_DENSITY;
	}

	public static void openInYandexMaps(final Context context, final String name,
			final Double lat, final Double lon) {
		// Needs a context that can show a dialog. When the maps package is at or above the minimum
		// version, the point opens directly; otherwise the user is asked whether to open the store
		// page.
		if (context == null) {
			return;
		}

		if (isYandexMapsInstalled(context)) {
            openInMapsApplication(context, name, lat, lon);
	    } else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setMessage(R.string.install_yamap_text)
	               .setCancelable(true)
	               .setPositiveButton(R.string.install_yamap_yes, new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	                       Log.i("Utils", "Openning market on yandex.maps");
	                       final Intent intent = new Intent(Intent.ACTION_VIEW, MAPS_URI);
	                       context.startActivity(intent);
	                   }
	               })
	               .setNegativeButton(R.string.install_yamap_no, new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	                       dialog.cancel();
	                   }
	               }
	               );
	        final AlertDialog alert = builder.create();
	        alert.show();
	    }
    }
	
	/** Проверяем, что Я.Карты установлены и версия не меньше заданной */
	private static boolean isYandexMapsInstalled(final Context context) {
		boolean installed = false;
		// Stops at the first entry with the maps package name; an older versionCode leaves the
		// result false.
		final List<PackageInfo> appInfo = context.getPackageManager().getInstalledPackages(0);
		for(final PackageInfo info : appInfo) {
			if(MAPS_PACKAGE.equals(info.packageName)) {
				if(info.versionCode >= YANDEX_MAPS_MIN_VER) {
					installed = true;
				}
				break;
			}
		}
		return installed;
	}

	/**
	 * Открываем карты на нужной точке
	 * @param context - контекст
	 * @param lat - широта
	 * @param lon - долгота
	 */
	private static void openInMapsApplication(final Context context, final String name, final Double lat, final Double lon) {
		try {
    		Log.i("Utils", "opening Maps " + lat + "/" + lon + " ; name: " + name);
    		// Coordinates are passed as strings, so a null Double arrives as "null"; any failure
    		// to start the activity is logged and ignored.
    		context.startActivity(new Intent("ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP")
    				.putExtra("lat", ""+lat).putExtra("lon", ""+lon).putExtra("desc", name));
    	} catch (final Throwable e) {
    		Log.w("Utils", "cannot start Maps", e);
        }
	}

	public static View getItemToLinks(final Context context, final String value, final String description, final int drawableId, final View.OnClickListener listener) {
        View itemView = View.inflate(context, R.layout.cinema_about_item, null);
        ((TextView)itemView.findViewById(R.id.cinema_item_value)).setText(value);
        TextView descriptionView      = ((TextView)itemView.findViewById(R.id.cinema_item_description));
        descriptionView.setText(description);
        // The description line is hidden when empty, and the whole row receives the click
        // listener.
        descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE );
        ((ImageButton)itemView.findViewById(R.id.cinema_item)).setImageResource(drawableId);
        itemView.setOnClickListener(listener);
        
        return itemView;
    }
	
	private static boolean checkScreenSize(Activity activity, double screen_size) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Diagonal in inches from pixels over dpi: 1280 by 800 at 160 dpi gives 8 and 5 inches,
        // about 9.43 inches diagonally.
        double x = dm.widthPixels/(double)dm.densityDpi;
        double y = dm.heightPixels/(double)dm.densityDpi;
        double screenDiagonal = Math.sqrt((x*x)+(y*y));
        return screenDiagonal >= screen_size;
    }
	
	/**
	 * Returns true if this is a tablet.
	 */
	public static boolean isTablet(Activity activity) {
        // True when either the resource flag equals 1 or the diagonal reaches 6.8 inches.
        return activity.getResources().getInteger(R.integer.isTablet) == 1 || checkScreenSize(activity, 6.8);
    }
	
	/**
	 * Built once when the class loads, from the platform release, device model and brand.
	 */
	public static final String USER_AGENT = "Yandex.Afisha/0.1 (Android/" + Build.VERSION.RELEASE +
	        "; " + Build.MODEL + "/" + Build.BRAND + ")";
	
	/**
	 * Must be called before the connection is opened, since URLConnection rejects these settings
	 * once connected; both timeouts are 30 seconds and caching is off.
	 */
	public static void setupParameters(final HttpURLConnection urlConnection) {
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
        urlConnection.addRequestProperty("User-Agent", USER_AGENT);

        try {
            urlConnection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            Log.e("Utils", e.getMessage(), e);
        }

        urlConnection.setDoInput(true);
    }

    /**
     * Reads the whole body as UTF-8, appending a newline after each line. A malformed body throws
     * JSONException, null is returned only if UTF-8 is unsupported, and the stream is left open
     * for the caller to close.
     */
    public static JSONObject getJson(InputStream is) throws IOException, JSONException {
        JSONObject jsonObject = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            String jsonResponse = sb.toString();
            jsonObject = new JSONObject(jsonResponse);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(Utils.class.getName(), e.getMessage(), e);
        }
        return jsonObject;
    }
}
