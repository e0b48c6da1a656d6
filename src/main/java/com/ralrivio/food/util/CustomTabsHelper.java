package com.ralrivio.food.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Finds a browser that can show Custom Tabs.
 */
public class CustomTabsHelper {

    /**
     * Among the apps that open http links, returns the package of one that also serves Custom
     * Tabs, preferring the user's default browser. Returns null when there is none.
     */
    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        String defaultPackage = null;
        ResolveInfo defaultInfo = pm.resolveActivity(viewIntent, 0);
        if (defaultInfo != null && defaultInfo.activityInfo != null) {
            defaultPackage = defaultInfo.activityInfo.packageName;
        }

        String found = null;
        List<ResolveInfo> handlers = pm.queryIntentActivities(viewIntent, 0);
        for (ResolveInfo info : handlers) {
            String packageName = info.activityInfo.packageName;
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                if (packageName.equals(defaultPackage)) {
                    return packageName;
                }
                if (found == null) {
                    found = packageName;
                }
            }
        }
        return found;
    }
}
