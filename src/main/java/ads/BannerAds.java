/*
 * Starts an ad load on the given banner view with a request built from default settings.
 */
package ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAds {
    public static void load(Activity activity, AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
