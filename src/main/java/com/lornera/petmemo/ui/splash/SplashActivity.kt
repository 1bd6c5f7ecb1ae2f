/*
 * The launcher. On first start it asks for consent through PrivacyGuideDialog: agreeing is
 * remembered, refusing closes the app. With consent it counts down SPLASH_COUNTDOWN_SECONDS, then
 * opens MainActivity and finishes.
 */
package com.lornera.petmemo.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.petmemo.R
import com.lornera.petmemo.config.AppConfig
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.privacy.PrivacyGuideDialog
import com.lornera.petmemo.util.MMKVStore

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var tvCountdown: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<TextView>(R.id.tv_splash_name).text = AppConfig.APP_NAME
        tvCountdown = findViewById(R.id.tv_splash_countdown)

        if (MMKVStore.getString(KEY_PRIVACY_AGREED) == AGREED) {
            countDown(AppConfig.SPLASH_COUNTDOWN_SECONDS)
        } else {
            PrivacyGuideDialog.show(
                this,
                onAgreed = {
                    MMKVStore.putString(KEY_PRIVACY_AGREED, AGREED)
                    countDown(AppConfig.SPLASH_COUNTDOWN_SECONDS)
                },
                onDisagreed = { finish() }
            )
        }
    }

    private fun countDown(secondsLeft: Int) {
        if (secondsLeft <= 0) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        tvCountdown.text = getString(R.string.splash_countdown_fmt, secondsLeft)
        handler.postDelayed({ countDown(secondsLeft - 1) }, 1000L)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val KEY_PRIVACY_AGREED = "privacy_agreed_v1"
        private const val AGREED = "1"
    }
}
