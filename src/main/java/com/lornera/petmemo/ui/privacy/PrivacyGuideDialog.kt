/*
 * Shows a consent dialog that cannot be cancelled. Its two text links open web pages in
 * WebViewActivity with localized titles. Ticking the checkbox enables the agree button, and
 * clearing it disables the button again. Each button dismisses the dialog before running its
 * callback, so the caller decides what happens next.
 */
package com.lornera.petmemo.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lornera.petmemo.R
import com.lornera.petmemo.config.AppConfig
import com.lornera.petmemo.ui.webview.WebViewActivity

/**
 * 首次启动隐私指引弹窗，需勾选同意后方可继续。
 */
object PrivacyGuideDialog {

    fun show(activity: Activity, onAgreed: () -> Unit, onDisagreed: () -> Unit) {
        val view: View = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)
        // These link listeners only start another activity and leave the dialog open, so the user
        // comes back to the same choice.
        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                AppConfig.PRIVACY_POLICY_URL,
                activity.getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                AppConfig.USER_AGREEMENT_URL,
                activity.getString(R.string.user_agreement_title)
            )
        }

        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<Button>(R.id.btn_agree)
        // 必须勾选才能点击同意按钮
        cbAgree.setOnCheckedChangeListener { _, checked ->
            btnAgree.isEnabled = checked
        }

        // With setCancelable(false), back presses and outside taps do not close the dialog, so the
        // user has to pick one of the two buttons.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        // The dialog is created before this listener is set, because the click handler must
        // capture it in order to dismiss it.
        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()
    }
}
