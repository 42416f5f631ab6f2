/*
 * Shows the screen that follows a failed account setup, optionally with a full-screen interstitial
 * ad before the failure message. onCreate logs a navigation event, removes every account whose
 * setup is not finished, then reads a local preference flag. If the flag is set, it shows the
 * failure message at once; otherwise it starts loadAd and leaves the progress bar up. Load
 * failure, dismissal of the ad and failure to show all end the same way: the message is formatted
 * with the intent's "message" extra and the dismiss button is shown. The ad reference, the
 * destroyed flag and the views are shared between the lifecycle methods and the ad callbacks.
 */
package com.quatavo.icloudmail.quatavo

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.fsck.k9.Account
import com.fsck.k9.Preferences
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.quatavo.icloudmail.account.BackgroundAccountRemover
import com.quatavo.icloudmail.ui.R
import com.quatavo.icloudmail.ui.base.K9Activity

import org.koin.android.ext.android.inject

import timber.log.Timber

class InterstitialAdActivity: K9Activity() {
    companion object {
        val REMOVE_ADS_SKU = "com.quatavo.icloudmail"
    }

    /**
     * Views are looked up in onCreate and read by the ad callbacks, which use safe calls on them.
     */
    private var mTextView: TextView? = null
    private var mButton: Button? = null
    private var mProgressBar: ProgressBar? = null
    /**
     * Holds the loaded ad between onAdLoaded and showInterstitial, and is cleared once the ad is
     * dismissed or fails to show.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private val accountRemover: BackgroundAccountRemover by inject()
    private val preferences: Preferences by inject()
    /**
     * Set in onDestroy and read by onAdLoaded, so a load that completes after the screen is gone
     * does not show an ad.
     */
    private var mDestroyed: Boolean = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Stays empty until onCreate copies the intent extra into it; every fallback message is
     * formatted with it.
     */
    private var errorMessage = ""
    private var mAdIsLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.interstitial_ad_activity)
        firebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString("SCREEN", "Ad Activity")
        firebaseAnalytics.logEvent("NAVIGATION", bundle)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setTitle(getString(R.string.account_setup_failed_dlg_title))
        actionBar?.setSubtitle("")
        mTextView = findViewById(R.id.message)
        mButton = findViewById(R.id.dismiss)
        mProgressBar = findViewById(R.id.progress)
        // This text only covers the wait; each outcome below replaces it with the formatted
        // failure message.
        mTextView?.text = getString(R.string.account_setup_check_settings_retr_info_msg)
        // Precondition: the launching intent must carry a "message" string extra, or the !! throws
        // when the screen is created.
        errorMessage = intent.getStringExtra("message")!!
        val accounts = preferences.accounts
        // delete accounts whose setup was not finished
        deleteIncompleteAccounts(accounts)

        // The flag defaults to false, so ads load whenever the key has never been written.
        val sharedPreferences = getSharedPreferences("localPreferences", MODE_PRIVATE)
        val hideAd = sharedPreferences.getBoolean(getString(R.string.HIDE_AD_BOOLEAN), false)
        if(!hideAd){
            Timber.d("Show ads")
            bundle.putString("INTERSTITIAL", "Call loadAd")
            firebaseAnalytics.logEvent("ADS_Timeline", bundle)

            loadAd()

        } else {
            Timber.d("Hide ads")
            bundle.putString("INTERSTITIAL", "Has Premium. Not calling loadAd")
            firebaseAnalytics.logEvent("ADS_Timeline", bundle)
            mTextView?.text = getString(R.string.account_setup_failed_dlg_auth_message_fmt, errorMessage)
            mButton?.visibility = View.VISIBLE
            mProgressBar?.visibility = View.GONE
        }
    }

    /**
     * Scans the list first and only afterwards requests removal, by uuid, for each account it
     * collected. The removal calls are therefore never made in the middle of the scan.
     */
    private fun deleteIncompleteAccounts(accounts: List<Account>) {
        val incompleteAccounts: MutableList<Account> = ArrayList()
        for (account in accounts) {
            if (!account.isFinishedSetup) {
                incompleteAccounts.add(account)
            }
        }
        for (incompleteAccount in incompleteAccounts) {
            accountRemover.removeAccountAsync(incompleteAccount.uuid)
        }
    }

    /**
     * Treats the toolbar home item as a back press; all other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cannot cancel a load already in flight; it only marks that the result must not be shown.
        mDestroyed = true

    }

    /**
     * Loading is asynchronous. The progress bar stays up until one of the callbacks below replaces
     * it, and a loaded ad is shown right away unless the screen has been destroyed.
     */
    private fun loadAd() {
        val bundle = Bundle()
        bundle.putString("INTERSTITIAL", "loadAd called")
        firebaseAnalytics.logEvent("ADS_Timeline", bundle)

        val adRequest = AdRequest.Builder().build()
        Timber.d("Start load")

        // Passes the activity itself as the context; the callbacks then run on the fields of this
        // instance.
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Drops any stale ad and switches to the fallback state, so the user is never
                    // left with only the progress bar.
                    mInterstitialAd = null
                    mAdIsLoading = false
                    mTextView?.text = getString(R.string.account_setup_failed_dlg_auth_message_fmt, errorMessage)
                    mButton?.visibility = View.VISIBLE
                    mProgressBar?.visibility = View.GONE

                    val bundle = Bundle()
                    bundle.putString("InterstitialAdLoadCallback", "Ad failed to load: " + adError.message)
                    bundle.putString("INTERSTITIAL", "Ad failed to load")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Timber.d("Ad was loaded.")
                    mInterstitialAd = interstitialAd
                    mAdIsLoading = false

                    val bundle = Bundle()
                    bundle.putString("InterstitialAdLoadCallback", "Ad loaded")
                    bundle.putString("INTERSTITIAL", "Ad loaded")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)

                    // The return comes after the event is logged, so a load that finishes after
                    // destruction is still recorded.
                    if (mDestroyed) return
                    showInterstitial()
                }
            }
        )
    }

    /**
     * Ignores the clicked view; it logs the event and closes the screen.
     */
    fun onDismiss(view: View) {
        val bundle = Bundle()
        bundle.putString("INTERSTITIAL", "Ad activity finished")
        firebaseAnalytics.logEvent("ADS_Timeline", bundle)
        finish()
    }

    /**
     * In the shown code this runs only from onAdLoaded, right after the ad was stored, so the else
     * branch acts as a fallback for a missing ad.
     */
    private fun showInterstitial() {
        Timber.d("Ads Start show")

        val bundle = Bundle()
        bundle.putString("INTERSTITIAL", "showInterstitial called")
        firebaseAnalytics.logEvent("ADS_Timeline", bundle)

        // Show the ad if it's ready. Otherwise show the error message.
        if (mInterstitialAd != null) {
            Timber.d("IAds not null")
            // Set before show, so the dismissal and failure callbacks are in place when the ad
            // takes over the screen.
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Timber.d("Ad was dismissed.")
                    // Clears the reference so the same ad is not shown again, then restores the
                    // screen underneath.
                    mInterstitialAd = null

                    mTextView?.text =
                        getString(R.string.account_setup_failed_dlg_auth_message_fmt, errorMessage)
                    mButton?.visibility = View.VISIBLE
                    mProgressBar?.visibility = View.GONE

                    val bundle = Bundle()
                    bundle.putString("interstitial_status", "onAdDismissedFullScreenContent")
                    bundle.putString("INTERSTITIAL", "Ad dismissed")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Timber.d("Ad failed to show.")

                    val bundle = Bundle()
                    bundle.putString(
                        "interstitial_status",
                        "onAdFailedToShowFullScreenContent: " + adError.message
                    )
                    bundle.putString("INTERSTITIAL", "Ad failed to show")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)
                    // Takes the same fallback path as a failed load, so the dismiss button still
                    // appears.
                    mInterstitialAd = null

                    mTextView?.text =
                        getString(R.string.account_setup_failed_dlg_auth_message_fmt, errorMessage)
                    mButton?.visibility = View.VISIBLE
                    mProgressBar?.visibility = View.GONE
                }

                // Only logs; the progress bar stays behind the ad until the dismissal callback
                // replaces it.
                override fun onAdShowedFullScreenContent() {
                    val bundle = Bundle()
                    bundle.putString(
                        "interstitial_status",
                        "onAdShowedFullScreenContent"
                    )
                    bundle.putString("INTERSTITIAL", "Ad shown")
                    firebaseAnalytics.logEvent("ADS_Timeline", bundle)

                    Timber.d("Ad showed fullscreen content.")
                }
            }
            mInterstitialAd?.show(this)
        }
        else {
            val bundle = Bundle()
            bundle.putString("INTERSTITIAL", "Ad variable empty")
            firebaseAnalytics.logEvent("ADS_Timeline", bundle)
            Timber.d("IAds null")
            mTextView?.text = getString(R.string.account_setup_failed_dlg_auth_message_fmt, errorMessage)
            mButton?.visibility = View.VISIBLE
            mProgressBar?.visibility = View.GONE
        }
    }

}
