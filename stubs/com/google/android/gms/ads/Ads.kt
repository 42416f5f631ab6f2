// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: the types that the
// app calls, with no ad service behind them (see interstitial/InterstitialAd.kt).
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/**
 * Carries only a message, unlike the SDK's AdError, which also has a code and a domain.
 */
open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
