/*
 * Dresses a tab's root view: the screen background and the promo banner at the top of the tab
 * (tab_promo_banner) with its title and subtitle.
 */
package com.lornera.petmemo.ui.widget

import android.view.View
import android.widget.TextView
import com.lornera.petmemo.R

object TabDecor {

    fun bind(root: View, screenBgRes: Int, promoBannerRes: Int, promoTitleRes: Int, promoSubtitleRes: Int) {
        root.setBackgroundResource(screenBgRes)
        root.findViewById<View>(R.id.tab_promo_banner).setBackgroundResource(promoBannerRes)
        root.findViewById<TextView>(R.id.tab_promo_title).setText(promoTitleRes)
        root.findViewById<TextView>(R.id.tab_promo_subtitle).setText(promoSubtitleRes)
    }
}
