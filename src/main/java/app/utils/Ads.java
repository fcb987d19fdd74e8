/*
 * Holds AdMob identifiers and builds ad requests that register fixed test devices and can mark a
 * request as non-personalized.
 */
package app.utils;

import android.os.Build;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class Ads {
  private Ads() {}
  
  public static class AdMob {
    public static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String PUBLISHER_ID = "pub-0000000000000000";
    public static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";
    public static final String[] TEST_DEVICE_IDS = {
      "784D1D621525543268065F3009C2741A",
      "1CA34E41D21B5418CF8CB26132818310",
      "9607F5E87F920F4217CEDD00427CF6BB",
      "2394407143C4FF539FFFE41C941F1935",
    };

    private AdMob() {}

    /**
     * True only on Gingerbread (API 9) or later.
     */
    public static boolean isSupported() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Each request registers the inline device ID plus every TEST_DEVICE_IDS entry, and always
     * attaches the extras bundle, which stays empty for personalized requests.
     */
    public static AdRequest newAdRequest(boolean personalized) {
      AdRequest.Builder builder = new AdRequest.Builder()
          .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
      ;
      for (String deviceId : TEST_DEVICE_IDS)
        builder.addTestDevice(deviceId);

      // "npa" requests non-personalized ads
      Bundle extras = new Bundle();
      // With personalized false, the bundle carries npa=1; otherwise no key is set.
      if (!personalized)
        extras.putString("npa", "1");
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

      return builder.build();
    }
  }
}
