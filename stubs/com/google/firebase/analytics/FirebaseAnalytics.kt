// Stand-in for Firebase Analytics, which no reachable registry serves: events go to the Android
// log under the tag FirebaseAnalytics instead of an analytics service.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

/**
 * Built with a public constructor, unlike the SDK class, which is obtained through getInstance.
 */
class FirebaseAnalytics {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }
}
