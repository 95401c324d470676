/*
 * Finds library hosts by scanning installed packages for a provider whose authority is the package
 * name plus .YPLContentProvider, and picks an owner among them by earliest first install time.
 * initialize must run first: it stores the application context that getContext returns and the own
 * package name that getHostPackages adds. getOwnerPackage builds on getHostPackages, so both use
 * the same host list.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Which installed applications host the promo library, and which of them owns its data: the one
 * installed first.
 */
public final class PackageUtils {

    private static final String PROVIDER_SUFFIX = ".YPLContentProvider";

    private static Context appContext;
    private static String ownPackage;

    private PackageUtils() {
    }

    public static void initialize(Context context, String ownPackageName) {
        appContext = context.getApplicationContext();
        ownPackage = ownPackageName;
    }

    /** The application context given to initialize. */
    public static Context getContext() {
        return appContext;
    }

    /** The packages that host a promo library provider. */
    public static List<String> getHostPackages(Context context) {
        List<String> hosts = new ArrayList<String>();
        // Without GET_PROVIDERS the providers arrays stay null and no host would be found.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    // Only an exact authority match counts, e.g.
                    // com.example.promohost.YPLContentProvider for package com.example.promohost.
                    if ((info.packageName + PROVIDER_SUFFIX).equals(provider.authority)) {
                        hosts.add(info.packageName);
                    }
                }
            }
        }
        // The own package is added even if the scan missed it, and never twice.
        if (ownPackage != null && !hosts.contains(ownPackage)) {
            hosts.add(ownPackage);
        }
        return hosts;
    }

    /**
     * The host, other than the package itself, that was installed first; null when the package
     * hosts no promo library or no other host exists.
     */
    public static String getOwnerPackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        List<String> hosts = getHostPackages(context);
        // A package that is not a host itself has no owner.
        if (!hosts.contains(packageName)) {
            return null;
        }
        String owner = null;
        // Long.MAX_VALUE as the starting bound lets the first readable host win. Equal install
        // times are broken by the smaller package name, e.g. com.a beats com.b.
        long ownerInstallTime = Long.MAX_VALUE;
        for (String host : hosts) {
            if (!host.equals(packageName)) {
                try {
                    long installTime = packageManager.getPackageInfo(host, 0).firstInstallTime;
                    if (installTime < ownerInstallTime || (installTime == ownerInstallTime && host.compareTo(owner) < 0)) {
                        owner = host;
                        ownerInstallTime = installTime;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // uninstalled meanwhile
                }
            }
        }
        return owner;
    }
}
