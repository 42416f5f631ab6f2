/*
 * Robolectric tests for the interstitial shown when login fails. It removes accounts whose setup
 * was not finished and shows the stub ad while the progress view stays visible. After the ad it
 * shows the failure text with a dismiss button that finishes the activity. When the
 * HIDE_AD_BOOLEAN flag is set in localPreferences, or when the ad fails to load, it skips straight
 * to the failure text. Analytics events are checked through the log tag that the FirebaseAnalytics
 * stub writes to.
 */
package com.quatavo.icloudmail.quatavo

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.fsck.k9.Preferences
import com.quatavo.icloudmail.ui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InterstitialAdActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Passes "bad password" as the message extra, then idles the main looper so the stub's posted
     * load has answered before the checks run.
     */
    private fun start(): InterstitialAdActivity {
        val intent = Intent(context, InterstitialAdActivity::class.java).putExtra("message", "bad password")
        val activity = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * The expected text is the auth-failure format string filled with the message extra; once it
     * shows, progress is gone and dismiss is visible.
     */
    private fun assertFailureShown(activity: InterstitialAdActivity) {
        assertEquals(
            context.getString(R.string.account_setup_failed_dlg_auth_message_fmt, "bad password"),
            activity.findViewById<TextView>(R.id.message).text.toString()
        )
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dismiss).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun removesUnfinishedAccountsShowsAdThenFailureAndDismisses() {
        // Seeds the accounts file as Preferences reads it: the key is the uuid and the boolean
        // tells whether setup finished.
        context.getSharedPreferences("accounts", Context.MODE_PRIVATE).edit()
            .putBoolean("finished", true).putBoolean("unfinished", false).commit()

        val activity = start()

        val preferences = Preferences(context)
        // Removal runs on its own thread, so poll for up to five seconds until only one account
        // remains instead of assuming it is already done.
        val deadline = System.currentTimeMillis() + 5000
        while (preferences.accounts.size > 1 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf("finished"), preferences.accounts.map { it.uuid })

        val ad = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ad.isShowing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFailureShown(activity)

        activity.findViewById<View>(R.id.dismiss).performClick()
        assertTrue(activity.isFinishing)

        // The stub logs each event as its name followed by its params, so a prefix match
        // identifies the event name.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(events.any { it.startsWith("NAVIGATION ") })
        assertTrue(events.any { it.startsWith("ADS_Timeline ") && it.contains("Ad dismissed") })
    }

    @Test
    fun premiumShowsFailureWithoutAd() {
        // Sets the flag the activity reads to skip the ad.
        context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean(context.getString(R.string.HIDE_AD_BOOLEAN), true).commit()

        val activity = start()

        assertNull(ShadowDialog.getLatestDialog())
        assertFailureShown(activity)
    }

    @Test
    fun adThatFailsToLoadShowsFailure() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network makes the stub ad fail to load.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        val activity = start()

        assertNull(ShadowDialog.getLatestDialog())
        assertFailureShown(activity)
    }
}
