/*
 * Keeps the supported city list in a static field shared by all callers. loadCitiesList fetches
 * two resources over HTTP: a tab-separated list of city ids that have a subway, and a JSON list of
 * countries with their cities. It joins them into City objects, replaces the static list and
 * writes the list to the cache on a background thread. getCitiesList serves the static list and,
 * while it is empty, refills it from that cache. No lock guards the static field.
 */
package ru.yandex.afisha.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.afisha.Constants;
import ru.yandex.afisha.R;
import ru.yandex.afisha.cache.CacheManager;
import ru.yandex.afisha.model.cache.CacheId;
import ru.yandex.afisha.model.cache.RequestURL;
import ru.yandex.afisha.util.Utils;
import ru.yandex.common.util.Log;

public class Cities {

	private static final String TAG = Cities.class.getName();
	
	/**
	 * Starts empty rather than null, so the first getCitiesList call goes to the cache.
	 */
	private static ArrayList<City> cities = new ArrayList<City>();		

	public static final String SPB = "Санкт-Петербург";

	public static final String MOSCOW = "Москва";
	
	private static final List DEFAULT_CITIES_WITH_SUBWAY_LIST = Arrays.asList(2, 213, 143);
	
	/**
	 * Puts the SPB and MOSCOW titles ahead of all others. Any other pair, including the two
	 * capitals with each other, compares by title ignoring case.
	 */
	private static final Comparator<City> comparator = new Comparator<City>() {
		
		@Override
		public int compare(City citya, City cityb) {
			return isCapital(citya.getTitle()) && !isCapital(cityb.getTitle())
				? -1
				: !isCapital(citya.getTitle()) && isCapital(cityb.getTitle())
					? 1	
					: citya.getTitle().compareToIgnoreCase(cityb.getTitle());
		}		
		
		
		private boolean isCapital(String title) {
			return title.equalsIgnoreCase(SPB) || title.equalsIgnoreCase(MOSCOW);
		}
		
	};
	
	private static CacheId getCacheId(Context context) {
		// getCitiesList reads with this key and loadCitiesList writes with it, so both paths must
		// build the same key.
		return new RequestURL("cities", context.getString(R.string.cities_url), Constants.CACHE_TIME_LIFE_CITIES);
	}
	
	public static ArrayList<City> getCitiesList(Context context) {
		if (cities == null || cities.isEmpty()) {
			// While the list is empty, each call reads the cache again. If the cache has nothing,
			// the shared empty list is returned and the next call tries again.
			CityList list = CacheManager.getObjectData(context, CityList.class, getCacheId(context));
			if (list != null) {
				cities = list;
			} else if (cities == null) {
				cities = new ArrayList<City>();
			}
		}
		return cities;
	}
	
	public static boolean loadCitiesList(final Context context) {
		boolean result = false;
		HttpClient client = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// A 3 s connect timeout and a 5 s read timeout, applied to both requests made on this
			// client.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			client = new DefaultHttpClient(httpParams);
			
			// get list of cities with subway
			HttpGet request = new HttpGet("http://" + context.getString(R.string.startup_url) + context.getString(R.string.cities_with_subway_url));
			HttpResponse response = client.execute(request);	
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ArrayList<Integer> citiesWithSubwayIds = parseCitiesWithSubwayList(response.getEntity().getContent());
				if (citiesWithSubwayIds == null || citiesWithSubwayIds.isEmpty()) {
					citiesWithSubwayIds.addAll(DEFAULT_CITIES_WITH_SUBWAY_LIST);
				}
				// get list of cities
				request = new HttpGet("http://" + context.getString(R.string.startup_url) + context.getString(R.string.cities_url));
				response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {					
					// Reached only when both responses are 200. A non-OK status on either request
					// throws an IOException, which is caught below, so the method returns false
					// and the previous list stays in place.
					cities = parseCities(response.getEntity().getContent(), citiesWithSubwayIds);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs off the caller's thread so that writing to disk doesn't delay
							// the result.
							CacheManager.putDataToCache(context, getCacheId(context), cities);
						}
					}).start();
					result = true;
				} else {
					Log.d(TAG, "non-ok response during downloading cities list: " + response.getStatusLine());
					throw new IOException("non-OK response: " + response.getStatusLine());  // TODO improve work with error codes					
				}
			} else {
				Log.d(TAG, "non-ok response during downloading cities with subway list: " + response.getStatusLine());
				throw new IOException("non-OK response: " + response.getStatusLine());  // TODO improve work with error codes
			}
		} catch (IOException e) {
			// TODO error processing
		} finally {
			// Closes the connections and the answers' streams.
			if (client != null) {
				// Shutting down the connection manager releases both responses' connections, even
				// when an exception skipped reading a body.
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Reads lines of the form "name<TAB>id" and keeps the second column as an integer. "x\t42"
	 * gives 42, and "x\t\ty" gives 0 because an empty column maps to 0. "x\t" splits into one
	 * word, since split drops trailing empty strings, so it is logged and skipped; a non-numeric
	 * column is also skipped.
	 */
	private static ArrayList<Integer> parseCitiesWithSubwayList(InputStream inputStream) throws IOException {
		ArrayList<Integer> citiesWithSubwayIds = new ArrayList<Integer>();
		// Decoded with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String city;
		while ((city = in.readLine()) != null) {
			String[] words = city.split("\t");
			if (words.length >= 2) {
				try {
					citiesWithSubwayIds.add(Integer.valueOf(!TextUtils.isEmpty(words[1]) ? Integer.parseInt((words[1])) : 0));
				} catch (NumberFormatException e) {
					Log.d(TAG, "parse cities with subway " + " - NumberFormatException: " + words[1]);
				}
			} else {
				Log.d(TAG, "parse cities with subway" + " - words count less than 2: " + city);
			}
		}
		return citiesWithSubwayIds;
	}

	/**
	 * Expects {"results": [{"id", "cities": [{"region", "title", "languages"}]}]}. Each city gets
	 * its country's id and a metro flag that is true when its region id is in the subway list. Its
	 * language is "uk" only when the first listed language is "uk", otherwise "ru". A JSON error
	 * is logged and the cities parsed so far are returned, so loadCitiesList still reports
	 * success.
	 */
	private static CityList parseCities(InputStream inputStream, ArrayList<Integer> citiesWithSubwayIds) throws IOException {
		CityList citiesList = new CityList();
		try {
			JSONObject json = Utils.getJson(inputStream);
			JSONArray countries = json.getJSONArray("results");
			for (int i = 0; i < countries.length(); i ++) {
				JSONObject countryObject = countries.getJSONObject(i);
				int countryId = countryObject.getInt("id");

				JSONArray cities;
				cities = countryObject.getJSONArray("cities");
				for (int j = 0; j < cities.length(); j++) {
					JSONObject cityObject = cities.getJSONObject(j);
					int geoId = cityObject.getInt("region");
					String lang = "ru";
					JSONArray languages = cityObject.optJSONArray("languages");
					if (languages != null && languages.length() > 0 && "uk".equals(languages.getString(0))) {
						lang = "uk";
					}
					citiesList.add(new City(geoId, cityObject.getString("title"), countryId, citiesWithSubwayIds.contains(
							Integer.valueOf(geoId)), lang));
				}
			}
		} catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
		}
		return citiesList;
	}

	public static ArrayList<City> getCities() {
		return cities;
	}

	public static boolean isInTheSupportedList(int cityGeoId, Context context) {
		// A linear scan; it may trigger a cache read through getCitiesList when the list is empty.
		for (City city : getCitiesList(context)) {
			if (city.getGeoId() == cityGeoId) {
				return true;
			}
		}
		return false;
	}
}
