/*
 * Robolectric tests for the interstitial shown after a successful login: with a network, the stub
 * ad appears three seconds after start and closing it opens MessageList; without one, the list
 * opens at once and no dialog appears. Main-looper time moves only when the tests idle it, so each
 * step is driven by explicit idle calls. Koin is stopped after each test because App starts it in
 * onCreate for each test's application, and a second start would fail.
 */
package com.quatavo.icloudmail.quatavo

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.quatavo.icloudmail.activity.MessageList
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InterstitialAdActivitySuccessfulLoginTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * The activity must have asked for MessageList and be finishing, so the user cannot come back
     * to it.
     */
    private fun assertMovedOn(activity: InterstitialAdActivitySuccessfulLogin) {
        assertEquals(MessageList::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsAdAfterThreeSecondsThenOpensMessageList() {
        val activity = Robolectric.buildActivity(InterstitialAdActivitySuccessfulLogin::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Runs only the tasks due now, so the ad, which is delayed by three seconds, must not be
        // up yet.
        looper.idle()
        assertNull(ShadowDialog.getLatestDialog())

        // Advancing the looper clock by three seconds lets the delayed ad load and show.
        looper.idleFor(Duration.ofSeconds(3))
        val ad = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ad.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertMovedOn(activity)
    }

    @Test
    fun opensMessageListAtOnceWhenAdFailsToLoad() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the stub's load reports failure instead of an ad.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        val activity = Robolectric.buildActivity(InterstitialAdActivitySuccessfulLogin::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(ShadowDialog.getLatestDialog())
        assertMovedOn(activity)
    }
}
