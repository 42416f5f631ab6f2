/*
 * Routes the user through a single full-screen ad on the way to the message list. onCreate records
 * a navigation event, sets up a toolbar with no up button or titles, and then calls loadAd. The
 * load callback either calls moveOn on failure or starts a timer that later calls
 * showInterstitial. showInterstitial attaches a content callback so that dismissal or a failure to
 * show also ends in moveOn. The mDestroyed flag, set in onDestroy, is checked by the timer and by
 * moveOn, so a screen the user has already left does not launch MessageList.
 */
package com.quatavo.icloudmail.quatavo

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.quatavo.icloudmail.activity.MessageList
import com.quatavo.icloudmail.ui.R
import com.quatavo.icloudmail.ui.base.K9Activity
import timber.log.Timber

/**
 * Interstitial step before MessageList. It loads one ad, shows it three seconds after loading, and
 * then opens MessageList whatever the outcome, unless the screen has been destroyed by then.
 */
class InterstitialAdActivitySuccessfulLogin : K9Activity() {
    /**
     * Holds the ad from onAdLoaded until it is dismissed or fails to show. While it is null,
     * showInterstitial skips straight to moveOn.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var mAdIsLoading = false
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Set only in onDestroy. The ad callbacks and the timer can fire after the activity is gone,
     * and this flag stops them from starting MessageList from a destroyed activity.
     */
    private var mDestroyed = false
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.interstitial_ad_activity)
        // firebaseAnalytics is lateinit and loadAd logs through it, so it must be assigned before
        // loadAd is called below.
        firebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString("SCREEN", "Ad Activity")
        firebaseAnalytics.logEvent("NAVIGATION", bundle)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setTitle("")
        supportActionBar?.setSubtitle("")
        loadAd()
    }

    public override fun onDestroy() {
        super.onDestroy()
        mDestroyed = true
    }

    private fun loadAd() {
        val bundle = Bundle()
        bundle.putString("INTERSTITIAL", "loadAd called")
        firebaseAnalytics.logEvent("ADS_Timeline", bundle)
        val adRequest = AdRequest.Builder().build()
        Timber.d("Start load")
        // load returns at once, and the result arrives later through one of the two callback
        // methods below. Both paths lead on to MessageList.
        InterstitialAd.load(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Timber.d("SFI Ads error: " + loadAdError.message)
                    // On failure the flow neither waits nor retries. It clears the ad and goes
                    // straight on to MessageList.
                    mInterstitialAd = null
                    mAdIsLoading = false
                    val bundle = Bundle()
                    bundle.putString("InterstitialAdLoadCallback", "Ad failed to load: " + loadAdError.message)
                    bundle.putString("INTERSTITIAL", "Ad failed to load")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)
                    moveOn()
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Timber.d("Ad was loaded.")
                    mInterstitialAd = interstitialAd
                    mAdIsLoading = false
                    val bundle = Bundle()
                    bundle.putString("InterstitialAdLoadCallback", "Ad loaded")
                    bundle.putString("INTERSTITIAL", "Ad loaded")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)
                    // Wait three seconds before showing the loaded ad
                    object : CountDownTimer(3000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {}
                        override fun onFinish() {
                            // The timer is never cancelled in onDestroy, so it can still finish
                            // after the user has left. This check keeps showInterstitial from
                            // running in that case.
                            if (mDestroyed) return
                            Timber.d("Show ads")
                            bundle.putString("INTERSTITIAL", "Call loadAd")
                            firebaseAnalytics.logEvent("ADS_Timeline", bundle)
                            showInterstitial()
                        }
                    }.start()
                }
            })
    }

    fun showInterstitial() {
        Timber.d("Ads Start show")
        val bundle = Bundle()
        bundle.putString("INTERSTITIAL", "showInterstitial called")
        firebaseAnalytics.logEvent("ADS_Timeline", bundle)
        if (mInterstitialAd != null) {
            Timber.d("IAds not null")
            // The callback is attached before show so that every outcome after showing is seen.
            // Dismissal and a failure to show both clear the ad and call moveOn, so MessageList
            // opens either way.
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Timber.d("Ad was dismissed.")
                    mInterstitialAd = null

                    val bundle = Bundle()
                    bundle.putString("interstitial_status", "onAdDismissedFullScreenContent")
                    bundle.putString("INTERSTITIAL", "Ad dismissed")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)
                    moveOn()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Timber.d("Ad failed to show.")
                    val bundle = Bundle()
                    bundle.putString("interstitial_status", "onAdFailedToShowFullScreenContent: " + adError.message)
                    bundle.putString("INTERSTITIAL", "Ad failed to show")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)
                    mInterstitialAd = null
                    moveOn()
                }

                // Only logs. Moving on waits for the dismissal callback.
                override fun onAdShowedFullScreenContent() {
                    val bundle = Bundle()
                    bundle.putString("interstitial_status", "onAdShowedFullScreenContent")
                    bundle.putString("INTERSTITIAL", "Ad shown")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)
                    Timber.d("Ad showed fullscreen content.")
                }
            }
            mInterstitialAd?.show(this)
        } else {
            // No ad is held here, so the flow continues at once instead of stalling on this
            // screen.
            val bundle = Bundle()
            bundle.putString("INTERSTITIAL", "Ad variable empty")
            firebaseAnalytics.logEvent("ADS_Timeline", bundle)
            Timber.d("IAds null")
            moveOn()
        }
    }

    private fun moveOn() {
        // Every path ends here, so this single check covers all late callbacks.
        if (mDestroyed) return
        val intent = Intent(this, MessageList::class.java)
        startActivity(intent)
        // finish removes this screen from the back stack, so pressing back in MessageList does not
        // return to the ad step.
        finish()
    }
    companion object{
        val REMOVE_ADS_SKU = "com.quatavo.icloudmail"
    }

}
