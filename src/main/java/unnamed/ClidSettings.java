/*
 * Reads this application's own clid entries from a string-array resource and turns them into Clid
 * objects stamped with this package and its first install time, then pushes them into
 * ClidRegistry. getPackages lists the distinct application names from the same entries.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import ru.yandex.YApplication;
import ru.yandex.afisha.R;

/**
 * This application's own clids, from the string array resource searchlib_clids
 * ("application|type|value" each).
 */
public final class ClidSettings {

    private static final ClidSettings INSTANCE = new ClidSettings();

    private ClidSettings() {
    }

    public static ClidSettings getInstance() {
        return INSTANCE;
    }

    private static String[] ownEntries() {
        return YApplication.getAppContext().getResources().getStringArray(R.array.searchlib_clids);
    }

    String getOwnPackage() {
        return YApplication.getAppContext().getPackageName();
    }

    /** Puts this application's own clids into the registry again. */
    public void update() {
        Context context = YApplication.getAppContext();
        // If the own package is not found, the install time stays 0, which wins every ownership
        // comparison against a positive time.
        long installTime = 0;
        try {
            installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("[YSearchLib:ClidSettings]", "own package not found");
        }
        List<Clid> own = new ArrayList<Clid>();
        for (String entry : ownEntries()) {
            // split takes a regex, so the bar is escaped; an entry with fewer than three parts
            // throws ArrayIndexOutOfBoundsException. E.g. "app|bar|123" gives application app,
            // type bar and value 123.
            String[] parts = entry.split("\\|");
            own.add(new Clid(parts[0], parts[1], parts[2], context.getPackageName(), installTime));
        }
        ClidRegistry.getInstance().putClids(own);
    }

    /** The applications this one holds clids for: installing one of them asks for new clids. */
    public static Collection<String> getPackages() {
        // A LinkedHashSet drops repeated applications and keeps resource order.
        Collection<String> packages = new LinkedHashSet<String>();
        for (String entry : ownEntries()) {
            packages.add(entry.split("\\|")[0]);
        }
        return packages;
    }
}
