package ru.yandex.afisha.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.yandex.afisha.R;
import ru.yandex.afisha.util.Utils;
import ru.yandex.common.util.Log;

public class AboutActivity extends BaseActivity {
    private static final String TAG = "[YAfisha:AboutActivity]";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_about);

        Utils.initializeActionBar(this, getString(R.string.menu_information));

        ImageView icon = (ImageView) findViewById(R.id.afisha_icon);
        // Everything below runs only when the layout contains the icon view; otherwise the title,
        // version and date views keep their layout contents.
        if (icon != null) {
            Typeface mLocalFont = Typeface.createFromAsset(getAssets(), getString(R.string.main_tab_title_font));
            TextView tv = (TextView) findViewById(R.id.afisha_title);
            tv.setTypeface(mLocalFont);

            // Logging is enabled before writing, so the uuid message is logged even if logging was
            // off. A toast is shown either way, with the uuid when one is stored, and returning
            // true consumes the long press.
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    String uuid = getYApplication().getUUID();
                    if (uuid != null) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(uuid);
                        Log.enable();
                        Log.i(TAG, "UUID скопирован в буфер обмена: " + uuid);
                        Toast.makeText(AboutActivity.this,
                                       "UUID скопирован в буфер обмена\n" + uuid,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Log.enable();
                        Log.i(TAG, "UUID неизвестен");
                        Toast.makeText(AboutActivity.this, "UUID неизвестен", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });

            // Stays "unknown" if the package info lookup throws NameNotFoundException.
            String version = "unknown";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // build date
            Date date = new Date(1407757468053L);
            SimpleDateFormat sdfY = new SimpleDateFormat("yyyy");
            SimpleDateFormat sdfD = new SimpleDateFormat("dd.MM.yyyy");
            String formattingDate = sdfD.format(date);
            String formattingYear = sdfY.format(date);
            // Each about_* string resource is a format string that takes the computed value as its
            // argument.
            String formattingVersion = getString(R.string.about_version, version);
            ((TextView) findViewById(R.id.settings_about_version)).setText(formattingVersion);
            formattingDate = getString(R.string.about_date, formattingDate);
            ((TextView) findViewById(R.id.settings_about_date)).setText(formattingDate);
            formattingYear = getString(R.string.about_copyright, formattingYear);
            ((TextView) findViewById(R.id.settings_copyright)).setText(formattingYear);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The home (up) item closes the screen; any other item is passed to the superclass.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void showOtherYandexApps(View view) {
        // If no app can handle the market: URI, startActivity throws ActivityNotFoundException,
        // which is only logged.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(
                    "market://search?q=pub:%D0%AF%D0%BD%D0%B4%D0%B5%D0%BA%D1%81"));
            startActivity(i);
        } catch (ActivityNotFoundException exception) {
            Log.e(TAG, "can't find a browser", exception);
        }
    }

    public void showAgreement(View view) {
        // Same pattern as showOtherYandexApps, with the URL taken from the string resource.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getString(R.string.argeement_url)));
            startActivity(i);
        } catch (ActivityNotFoundException exception) {
            Log.e(TAG, "can't find a browser", exception);
        }
    }
}
