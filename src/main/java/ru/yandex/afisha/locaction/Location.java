/*
 * Works out the device's position by describing its radio surroundings as an XML request: the
 * phone radio type, the serving cell, the Wi-Fi MAC and scanned access points, and the Wi-Fi IPv4
 * address. It posts that request to a geolocation endpoint and parses the reply into a
 * LocationHolder. Results are cached under the request URL, so a cache hit skips the radio queries
 * and the network. Every successful lookup, cached or fresh, becomes lastLocation and stamps the
 * current time in default shared preferences. isNeedToGetCurrentLocation later reads that stamp to
 * decide whether five minutes have passed.
 */
package ru.yandex.afisha.locaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.yandex.afisha.Constants;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.cache.CacheManager;
import ru.yandex.afisha.model.Entity;
import ru.yandex.afisha.model.cache.CacheId;
import ru.yandex.afisha.model.cache.RequestURL;
import ru.yandex.afisha.util.XMLhelper;
import ru.yandex.afisha.xml.LocationParser;
import ru.yandex.common.util.Log;

public class Location {

    /**
     * A latitude/longitude pair that also carries the Integer id inherited from Entity; it can be
     * passed through a Parcel.
     */
    public static class LocationHolder extends Entity<Integer> implements android.os.Parcelable {
        private static final long serialVersionUID = 1L;
        /**
         * Широта.
         */
        public double latitude;
        /**
         * Долгота.
         */
        public double longitude;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes latitude, then longitude, then the id; anything reading this parcel back must
         * read two doubles and then an int, in that order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
            dest.writeInt(getId());
        }

        /**
         * Starts with Entity's own string, so the id part appears before the coordinates.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(super.toString());
            sb.append("LocationHolder");
            sb.append("{latitude=").append(latitude);
            sb.append(", longitude=").append(longitude);
            sb.append('}');
            return sb.toString();
        }
    }

    private final String TAG = Location.class.getName();
    private final static String API_KEY = "YOUR_API_KEY";
    /**
     * Preferences key holding the epoch-millisecond time of the last successful lookup;
     * saveLastLocationTime writes it and isNeedToGetCurrentLocation reads it.
     */
    private static final String LATEST_LOCATION_TIME = "latestLocationTime";
    private final YAApplication context;
    /**
     * Most recent non-null result of getCurrentLocation; it is null until the first success and is
     * kept only in memory.
     */
    private LocationHolder lastLocation;

    public Location(YAApplication context) {
        this.context = context;
    }

    /**
     * Returns the cached location if there is one, otherwise fetches a fresh one. It returns null
     * when the lookup fails, except for an UnknownHostException, which is rethrown to the caller.
     */
    public LocationHolder getCurrentLocation() throws IOException {
        // This one URL is both the POST target and the cache key, so both depend on the
        // startup_url resource.
        String location = "http://" + YAApplication.getResourceString(R.string.startup_url) + "/afisha/geolocation";

        // A cache entry keyed by this URL stays valid for Constants.CACHE_TIME_LIFE_LOCATION, so
        // repeat calls within that time do no radio or network work.
        final CacheId cacheId = new RequestURL("", location, Constants.CACHE_TIME_LIFE_LOCATION);
        LocationHolder answer;

        // search in cache
        answer = CacheManager.getObjectData(context, LocationHolder.class, cacheId);
        if (answer != null) {
            Log.d(TAG, "The location has been loaded from cache: " + answer);
        } else {

            // not in cache
            HttpClient httpClient = null;
            try {

                // constructing xml
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                Document doc = docBuilder.newDocument();
                Element rootElement = doc.createElement("ya_lbs_request");
                doc.appendChild(rootElement);

                Element commonElement = doc.createElement("common");
                Element versionElement = doc.createElement("version");
                versionElement.appendChild(doc.createTextNode("1.0"));
                commonElement.appendChild(versionElement);
                Element apiElement = doc.createElement("api_key");
                apiElement.appendChild(doc.createTextNode(API_KEY));
                commonElement.appendChild(apiElement);

                int phoneType = telephonyManager.getPhoneType();
                // Only GSM and CDMA phones get a radio_type element; any other phone type sends
                // the common block without it.
                boolean gsm = phoneType == TelephonyManager.PHONE_TYPE_GSM;
                boolean cdma = phoneType == TelephonyManager.PHONE_TYPE_CDMA;

                if (gsm || cdma) {
                    Element radioElement = doc.createElement("radio_type");
                    if (gsm)
                        radioElement.appendChild(doc.createTextNode("gsm"));
                    else
                        radioElement.appendChild(doc.createTextNode("cdma"));
                    commonElement.appendChild(radioElement);
                }

                rootElement.appendChild(commonElement);

                GsmCellLocation gsmCell = null;
                CdmaCellLocation cdmaCell = null;

                // The cell location can be null, and the instanceof checks decide which of the two
                // cell variables gets filled, if any.
                CellLocation cellLocation = telephonyManager.getCellLocation();

                if (cellLocation != null && (cellLocation instanceof GsmCellLocation))
                    gsmCell = (GsmCellLocation) telephonyManager.getCellLocation();

                if (cellLocation != null && (cellLocation instanceof CdmaCellLocation))
                    cdmaCell = (CdmaCellLocation) telephonyManager.getCellLocation();

                // A CDMA cell uses the same gsm_cells/cell layout, writing its base station id as
                // cellid and its network id as lac. The country and operator codes come from the
                // configuration's mcc and mnc, not from the cell object.
                final Element gsmCellsElement = doc.createElement("gsm_cells");
                if (cdmaCell != null || gsmCell != null) {
                    final Element cellElement = doc.createElement("cell");
                    final Element countryCodeElement = doc.createElement("countrycode");
                    countryCodeElement.appendChild(doc.createTextNode(String.valueOf(context.getResources().getConfiguration().mcc)));
                    cellElement.appendChild(countryCodeElement);
                    final Element operatorElement = doc.createElement("operatorid");
                    operatorElement.appendChild(doc.createTextNode(String.valueOf(context.getResources().getConfiguration().mnc)));
                    cellElement.appendChild(operatorElement);
                    final Element cellIdElement = doc.createElement("cellid");
                    if (gsmCell != null) {
                        cellIdElement.appendChild(doc.createTextNode(String.valueOf(gsmCell.getCid())));
                    } else {
                        cellIdElement.appendChild(doc.createTextNode(String.valueOf(cdmaCell.getBaseStationId())));
                    }
                    cellElement.appendChild(cellIdElement);
                    final Element lacElement = doc.createElement("lac");
                    if (gsmCell != null) {
                        lacElement.appendChild(doc.createTextNode(String.valueOf(gsmCell.getLac())));
                    } else {
                        lacElement.appendChild(doc.createTextNode(String.valueOf(cdmaCell.getNetworkId())));
                    }
                    cellElement.appendChild(lacElement);
                    gsmCellsElement.appendChild(cellElement);
                }
                // The element is attached only if a cell was added, so requests without cell data
                // carry no empty gsm_cells.
                if (gsmCellsElement.hasChildNodes())
                    rootElement.appendChild(gsmCellsElement);

                final Element wiFiNetworksElement = doc.createElement("wifi_networks");
                // Entries go in order: the MAC from the connection info, then each scan result's
                // BSSID. Scan results are listed only when the connection info is non-null.
                if (wifiInfo != null) {
                    if (wifiInfo.getMacAddress() != null) {
                        Element networkElement = doc.createElement("network");
                        Element macElement = doc.createElement("mac");
                        macElement.appendChild(doc.createTextNode(wifiInfo.getMacAddress()));
                        networkElement.appendChild(macElement);
                        wiFiNetworksElement.appendChild(networkElement);
                    }
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    if (scanResults != null) {
                        for (ScanResult scanResult : scanResults) {
                            Element networkElement = doc.createElement("network");
                            Element macElement = doc.createElement("mac");
                            macElement.appendChild(doc.createTextNode(scanResult.BSSID));
                            networkElement.appendChild(macElement);
                            wiFiNetworksElement.appendChild(networkElement);
                        }
                    }
                }
                // Same rule as the cells: an empty wifi_networks element is left out.
                if (wiFiNetworksElement.hasChildNodes())
                    rootElement.appendChild(wiFiNetworksElement);

                if (wifiInfo != null) {
                    Element ipElement = doc.createElement("ip");
                    int ip = wifiInfo.getIpAddress();
                    String ipString = String.format("%d.%d.%d.%d",
                            (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                    Element address_v4Element = doc.createElement("address_v4");
                    address_v4Element.appendChild(doc.createTextNode(ipString));
                    ipElement.appendChild(address_v4Element);
                    rootElement.appendChild(ipElement);
                }

                // The form carries the serialized request XML and the application's uuid as
                // separate fields.
                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("xml", XMLhelper.getStringFromNode(doc)));
                postParameters.add(new BasicNameValuePair("uuid", context.getUUID()));
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);

                HttpPost httpost = new HttpPost(location);
                httpost.setEntity(formEntity);
                // Turns off the Expect: 100-continue handshake, so the body is sent straight after
                // the headers.
                httpost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

                httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpost);
                // Only status 200 is parsed. Any other status throws an IOException that the catch
                // below logs and drops, so the caller gets null rather than an exception.
                if (response.getStatusLine().getStatusCode() == 200) {
                    LocationParser parser = new LocationParser();
                    answer = parser.getLocation(response.getEntity().getContent());
                } else {
                    Log.d(Location.class.getName(), "non-ok response during getting location: " + response.getStatusLine());
                    throw new IOException("non-OK response: " + response.getStatusLine());
                }

                // saving to cache
                final LocationHolder finalHolder = answer;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CacheManager.putDataToCache(context, cacheId, finalHolder);
                        Log.d(TAG, "The location saved to cache: " + finalHolder);
                    }
                }).start();
            } catch (UnsupportedEncodingException e) {
                // Building the form entity can fail on encoding; this is logged and the answer
                // stays null.
                Log.e(TAG, "error during getting location", e);
            } catch (IOException ioe) {
                // Only an unresolvable host reaches the caller; every other I/O failure, including
                // the non-200 case above, is logged and gives null.
                if (ioe instanceof UnknownHostException)
                    throw ioe;
                Log.e(TAG, "error during getting location", ioe);
            } catch (Exception ce) {
                // Catches everything else, such as parser setup or XML parsing failures; the
                // answer keeps its earlier value, normally null.
                Log.e(TAG, "error during getting location", ce);
            } finally {
                // Closes the connection and the answer's stream.
                if (httpClient != null) {
                    // Runs on every path once a client exists. Parsing has already finished inside
                    // the try, so shutting down the connection here doesn't cut off the response
                    // stream.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }

        // Cache hits and network results both refresh lastLocation and the timestamp; a null
        // result leaves the previous lastLocation in place.
        if (answer != null) {
            lastLocation = answer;
            saveLastLocationTime();
        }
        return answer;
    }

    /**
     * Returns the in-memory result without any lookup; it is null until getCurrentLocation has
     * succeeded once on this instance.
     */
    public LocationHolder getLastLocation() {
        return lastLocation;
    }

    /**
     * Returns true when more than 300000 ms have passed since the stored stamp; for example, a
     * stamp at t and a check at t+301000 gives true. If no stamp exists yet, this call writes one
     * and returns false, so the very first check never asks for a lookup.
     */
    public boolean isNeedToGetCurrentLocation() {
        boolean answer = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long latestLocationTime = prefs.getLong(LATEST_LOCATION_TIME, -1);

        if (latestLocationTime == -1)
            saveLastLocationTime();
        else
            answer = (System.currentTimeMillis() - latestLocationTime > 5 * 60 * 1000);

        return answer;
    }

    /**
     * Stores the current time with commit, which writes synchronously. It is called after
     * successful lookups and to set the first stamp.
     */
    private void saveLastLocationTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LATEST_LOCATION_TIME, System.currentTimeMillis());
        editor.commit();
    }
}
