package ru.yandex.afisha.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.common.util.Log;

/**
 * The startup request: tells the backend about the application and the device, and stores the
 * UUID that it answers with. On any failure the UUID stays unset.
 */
public class Startup extends Thread {

    private static final String TAG = Startup.class.getSimpleName();

    private final Activity activity;

    public Startup(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String url = "http://" + activity.getString(R.string.startup_url) + "/startup.xml"
                + "?app_platform=android"
                + "&app_version=" + Uri.encode(Utils.getVersionThreeDigits(activity))
                + "&os_version=" + Uri.encode(Build.VERSION.RELEASE)
                + "&manufacturer=" + Uri.encode(Build.MANUFACTURER)
                + "&model=" + Uri.encode(Build.MODEL)
                + "&screen_w=" + Utils.getScreenWidth(activity)
                + "&screen_h=" + Utils.getScreenHeight(activity);
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            Utils.setupParameters(connection);
            in = connection.getInputStream();
            NodeList uuids = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("uuid");
            if (uuids.getLength() > 0) {
                String uuid = uuids.item(0).getTextContent().trim();
                if (uuid.length() > 0) {
                    ((YAApplication) activity.getApplication()).setUUID(uuid);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "startup request failed", e);
        } finally {
            StreamUtils.close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
