/*
 * Serves ads for one activity. The constructor loads a banner into the layout's view_ad and
 * prepares an interstitial. Each action event reported through ActionManager then requests a new
 * interstitial. Because this class is its own ad listener, the interstitial is shown as soon as it
 * loads. Each lifecycle callback logs an "ad_interstitial" analytics event tagged with the ad unit
 * id and an event_type.
 */
package com.lanrodex.arifzefen.manager;

import android.app.Activity;

import com.lanrodex.api.model.Action;
import com.lanrodex.arifzefen.R;
import com.lanrodex.common.manager.ActionManager;
import com.lanrodex.common.utility.Analytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

public class AdManager extends AdListener implements ActionManager.OnActionEventListener {
    private AdRequest adRequest;
    private InterstitialAd interstitialAd;

    public AdManager(Activity activity) {
        // One request object is built once and reused for the banner and for every interstitial
        // load.
        this.adRequest = new AdRequest.Builder().build();

        this.interstitialAd = new InterstitialAd(activity);
        this.interstitialAd.setAdUnitId(activity.getString(R.string.adUnitIdInterstitial));
        this.interstitialAd.setAdListener(this);

        // The activity's layout must already contain view_ad; if findViewById returns null, the
        // next line throws.
        AdView adView = activity.findViewById(R.id.view_ad);
        adView.loadAd(this.adRequest);
    }

    public void onAdLoaded() {
        // Showing here makes the interstitial appear right after any load started by
        // onActionEvent, with no separate show step.
        this.interstitialAd.show();

        HashMap<String, String> params = Analytics.getParams();
        params.put("ad_unit_id", this.interstitialAd.getAdUnitId());
        params.put("event_type", "did_present");
        Analytics.logEvent("ad_interstitial", params);
    }

    public void onAdOpened() {
        HashMap<String, String> params = Analytics.getParams();
        params.put("ad_unit_id", this.interstitialAd.getAdUnitId());
        params.put("event_type", "did_open");
        Analytics.logEvent("ad_interstitial", params);
    }

    public void onAdClosed() {
        HashMap<String, String> params = Analytics.getParams();
        params.put("ad_unit_id", this.interstitialAd.getAdUnitId());
        params.put("event_type", "did_close");
        Analytics.logEvent("ad_interstitial", params);
    }

    public void onAdLeftApplication() {
        HashMap<String, String> params = Analytics.getParams();
        params.put("ad_unit_id", this.interstitialAd.getAdUnitId());
        params.put("event_type", "did_leave");
        Analytics.logEvent("ad_interstitial", params);
    }

    @Override
    public void onActionEvent(ActionManager actionManager, Action action) {
        // Each action event starts a fresh load; the ad appears later through onAdLoaded.
        this.interstitialAd.loadAd(this.adRequest);
    }
}
