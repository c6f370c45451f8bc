package io.cynotix.prayer.Utils;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Small helpers shared by the screens.
 */
public class Utilities {
    /** Makes an avatar image for any uid; a failed load shows the caller's error placeholder. */
    public static final String AVATAR_BASE_URL = "https://api.dicebear.com/7.x/identicon/png?seed=";

    /**
     * A null uid becomes the seed text "null", because string concatenation writes it out.
     */
    public static String getImageUrl(String uid) {
        return AVATAR_BASE_URL + uid;
    }

    /** A count as shown beside the flame: 999, 1.2K, 3.4M (tenths cut, not rounded). */
    public static String getShortNum(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        // For example, 1250 gives tenths 12 and "1.2K", 2000 gives 20 and "2K", and 3450000 gives
        // 34 and "3.4M".
        String unit = count < 1000000 ? "K" : "M";
        int tenths = count < 1000000 ? count / 100 : count / 100000;
        return (tenths % 10 == 0 ? String.valueOf(tenths / 10) : tenths / 10 + "." + tenths % 10) + unit;
    }

    public static void openUrlInCustomTabs(Activity activity, String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }
}
