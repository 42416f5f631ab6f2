// Stand-in for the Google Mobile Ads interstitial, which no reachable registry serves. load()
// answers later on the main thread: with no active network it fails, else it gives an ad. show()
// puts up a plain dialog as the ad, which reports itself dismissed when the user closes it.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        if (activity.isFinishing) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError("The activity is finishing"))
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Advertisement")
            .setMessage("Ad")
            .setPositiveButton("Close", null)
            .setOnDismissListener { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
            .show()
        fullScreenContentCallback?.onAdShowedFullScreenContent()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            Handler(Looper.getMainLooper()).post {
                if (connectivity.activeNetworkInfo?.isConnected == true) {
                    loadCallback.onAdLoaded(InterstitialAd())
                } else {
                    loadCallback.onAdFailedToLoad(LoadAdError("No network connection"))
                }
            }
        }
    }
}
