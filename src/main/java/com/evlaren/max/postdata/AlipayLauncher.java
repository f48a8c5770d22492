/*
 * Launches the app named in an intent: URI from an Activity, and checks whether that app's package
 * is installed. openAlipayQrCode puts the given code into the {urlCode} placeholder of
 * DEFAULT_INTENT_URI and passes the result to startIntentUri. startIntentUri reports false instead
 * of throwing when the URI fails to parse or no activity can handle it.
 */
package com.evlaren.max.postdata;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.URISyntaxException;

public class AlipayLauncher {
    /**
     * The {urlCode} placeholder sits inside the already percent-encoded qrcode parameter, and the
     * caller's code is inserted as is, without further encoding.
     */
    public static final String DEFAULT_INTENT_URI = "intent://platformapi/startapp?saId=10000007" +
            "&clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2F{urlCode}" +
            "%3F_s%3Dweb-other&_t=1472443966571#Intent;scheme=alipayqr;package=com.eg.android" +
            ".AlipayGphone;end";

    public static boolean openAlipayQrCode(Activity activity, String urlCode) {
        return startIntentUri(activity, DEFAULT_INTENT_URI.replace("{urlCode}", urlCode));
    }

    /**
     * Returns true only when the package manager knows the package. A missing package raises
     * NameNotFoundException, which is logged and leaves the result false.
     */
    public static boolean isAlipayInstalled(Context context) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo("com.eg.android.AlipayGphone", 0);
            if (pi != null) result = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean startIntentUri(Activity activity, String intentUri) {
        try {
            // URI_INTENT_SCHEME parses the #Intent;...;end fragment into the intent's scheme and
            // package, so the intent is aimed at that package.
            Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
