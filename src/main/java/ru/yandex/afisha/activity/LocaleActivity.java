/*
 * Lets the user choose Russian or Ukrainian as the app language, marking the current one and
 * applying a new choice before closing.
 */
package ru.yandex.afisha.activity;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

import ru.yandex.afisha.R;
import ru.yandex.afisha.data.Cities;
import ru.yandex.afisha.util.Utils;

public class LocaleActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_locale);
        // Only the language code uk counts as Ukrainian; any other locale language marks Russian
        // as current.
        boolean isUkr = mLocale.getLanguage().equals("uk");
        findViewById(R.id.ukr_check).setVisibility(isUkr ? View.VISIBLE : View.GONE);
        findViewById(R.id.ru_check).setVisibility(isUkr ? View.GONE : View.VISIBLE);
        findViewById(R.id.ukr_text).setSelected(isUkr);
        findViewById(R.id.ru_text).setSelected(!isUkr);
        Utils.initializeActionBar(this, getString(R.string.app_launcher_name));
        // Marks the locale as chosen by the user as soon as the screen opens, even if it then
        // closes without a pick.
        getYApplication().setLocaleSelectedByUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Click listeners exist only between onResume and onPause, so no click is handled while
        // the activity is paused.
        findViewById(R.id.ru_btn).setOnClickListener(this);
        findViewById(R.id.ukr_btn).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        findViewById(R.id.ru_btn).setOnClickListener(null);
        findViewById(R.id.ukr_btn).setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        String locale = null;
        switch (v.getId()){
            case R.id.ru_btn:
                locale = "ru";
                break;
            case R.id.ukr_btn:
                locale = "uk";
                break;
        }
        // A click on any other view leaves locale null and does nothing. Clearing the shared city
        // list first also makes MainTabActivity's onResume skip its city check while the list is
        // empty.
        if(locale != null){
            Cities.getCities().clear();
            getYApplication().setLocale(locale);
            finish();
        }
    }
}
