/*
 * Drives SplashActivity through its consent flow under Robolectric. On first start the privacy
 * dialog appears; agreeing leads to MainActivity once the countdown ends, and disagreeing closes
 * the app. Consent is kept across activity instances within one test, so the second build in each
 * test shows whether the choice was stored. ShadowDialog.reset() between builds clears the
 * latest-dialog record, so a null from privacyDialog() means no dialog was shown.
 */
package com.lornera.petmemo

import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lornera.petmemo.config.AppConfig
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.splash.SplashActivity
import com.lornera.petmemo.ui.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    /**
     * Returns null when no dialog has been shown since the last reset.
     */
    private fun privacyDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun firstStartAsksConsentAgreeOpensMainAndLaterStartsSkipTheDialog() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = privacyDialog()!!
        assertTrue(dialog.isShowing)
        val agree = dialog.findViewById<TextView>(R.id.btn_agree)!!
        // The agree button starts disabled and becomes enabled once the checkbox is ticked.
        assertFalse(agree.isEnabled)

        dialog.findViewById<TextView>(R.id.tv_privacy_policy)!!.performClick()
        val web = shadowOf(splash).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(AppConfig.PRIVACY_POLICY_URL, web.getStringExtra("extra_url"))

        dialog.findViewById<CheckBox>(R.id.cb_agree)!!.isChecked = true
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertFalse(dialog.isShowing)
        // Right after agreeing, nothing has been started yet. MainActivity starts only after the
        // looper has run for four seconds.
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        ShadowDialog.reset()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With consent stored, the second start shows no dialog, but the countdown still leads to
        // MainActivity.
        assertNull(privacyDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun disagreeClosesTheAppAndAsksAgainNextTime() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        privacyDialog()!!.findViewById<TextView>(R.id.btn_disagree)!!.performClick()
        // Disagreeing finishes the splash without starting anything. Because consent was not
        // stored, the next start shows the dialog again.
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowDialog.reset()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(privacyDialog()!!.isShowing)
    }
}
