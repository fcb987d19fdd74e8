package app.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import app.R;
import app.utils.Ads;
import app.utils.AppSettings;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * An activity that shows ads to users who are not pro: an interstitial at startup when its {@link IntentBuilder} asks
 * for one, and the ad consent dialog ({@link #showGDPRrequest()}).
 */
public class BaseAdsActivity extends BaseActivity {

    private static final String LOG_TAG = "TODDLE_CCCAC522_118";

    private static final String CLASSNAME = BaseAdsActivity.class.getName();

    public static final String EXTRA_SHOW_INTERSTITIAL_AD_AT_STARTUP = CLASSNAME + ".SHOW_INTERSTITIAL_AD_AT_STARTUP";

    private static final int TASK_ID_GDPR_REQUEST = 0x6d9a;

    /** Countries of the EEA (ISO 3166 alpha-2), plus the UK. */
    private static final List<String> EEA_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "IS", "LI", "NO", "GB");

    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Activity> activityClass) {
            super(context, activityClass);
        }

        public IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
            super(context, intent);
        }

        /**
         * Sets whether an interstitial ad is shown when the activity starts (never to pro users).
         */
        public <T extends IntentBuilder> T setShowInterstitialAdAtStartup(boolean show) {
            getIntent().putExtra(EXTRA_SHOW_INTERSTITIAL_AD_AT_STARTUP, show);
            //noinspection unchecked
            return (T) this;
        }
    }/* IntentBuilder */

    private InterstitialAd interstitialAd;

    /**
     * Answers of the consent dialog: positive = personalized ads, negative = non-personalized ads, neutral = the
     * privacy policy.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int taskId, Message message) {
            super.handleMessage(fad7, taskId, message);
            if (taskId != TASK_ID_GDPR_REQUEST) return;
            switch (message.what) {
                case Fad7.MSG_POSITIVE_BUTTON:
                    AppSettings.setConsentPersonalized(getContext(), true);
                    break;
                case Fad7.MSG_NEGATIVE_BUTTON:
                    AppSettings.setConsentPersonalized(getContext(), false);
                    break;
                case Fad7.MSG_NEUTRAL_BUTTON:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.PRIVACY_URL)));
                    } catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    break;
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) return;
        AppSettings.setUnderEEA(this, EEA_COUNTRIES.contains(getCountry()));
        if (getIntent().getBooleanExtra(EXTRA_SHOW_INTERSTITIAL_AD_AT_STARTUP, false)
                && !AppSettings.isProAccount(this) && Ads.AdMob.isSupported())
            loadInterstitialAd();
    }/* onCreate() */

    /**
     * Shows the dialog where the user chooses personalized or non-personalized ads.
     */
    public void showGDPRrequest() {
        new Fad7()
                .addMessengerProviderAsParentActivity()
                .setTaskId(TASK_ID_GDPR_REQUEST)
                .setTitle(R.string.text__change_consent)
                .setMessage(R.string.msg__ads_consent)
                .setPositiveButton(R.string.text__personalized_ads)
                .setNegativeButton(R.string.text__non_personalized_ads)
                .setNeutralButton(R.string.text__privacy_policy)
                .show(getSupportFragmentManager());
    }/* showGDPRrequest() */

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        if (fad7.getTaskId() == TASK_ID_GDPR_REQUEST) return fad7Messenger;
        return super.getMessenger(fad7);
    }/* getMessenger() */

    /**
     * @return {@code true} for personalized ads: outside the EEA, or with the user's consent.
     */
    private boolean isAdPersonalized() {
        return !AppSettings.isUnderEEA(this) || AppSettings.isConsentPersonalized(this);
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(Ads.AdMob.INTERSTITIAL_AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (isFinishing()) return;
                interstitialAd.show();
                AppSettings.setInterstitialAdLastShow(getContext(), System.currentTimeMillis());
            }
        });
        interstitialAd.loadAd(Ads.AdMob.newAdRequest(isAdPersonalized()));
    }/* loadInterstitialAd() */

    /**
     * @return the country of the SIM, else of the network, else of the locale (upper case).
     */
    private String getCountry() {
        String result = null;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getSimCountryIso();
            if (TextUtils.isEmpty(result)) result = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(result)) result = Locale.getDefault().getCountry();
        return result.toUpperCase(Locale.US);
    }/* getCountry() */

}/* BaseAdsActivity */
