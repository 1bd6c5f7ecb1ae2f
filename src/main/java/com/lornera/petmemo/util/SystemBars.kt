/*
 * Draws activities edge to edge and gives chosen views room for the status and navigation bars,
 * as padding or as margin added to what the layout set.
 */
package com.lornera.petmemo.util

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Stateless helpers. Each call to applySystemBarInsets installs one insets listener on the given
 * view, which replaces any listener set on that view before.
 */
object SystemBars {

    /**
     * Uses the AndroidX activity extension. After this call, content draws behind the system bars,
     * so any view that must stay clear of them needs applySystemBarInsets.
     */
    fun enableEdgeToEdge(activity: ComponentActivity) {
        activity.enableEdgeToEdge()
    }

    fun applySystemBarInsets(view: View, top: Boolean = false, bottom: Boolean = false, usePadding: Boolean = true) {
        // The base values are captured once, outside the listener. Every insets pass then sets
        // base plus bar size rather than adding to the last result: 16 px of padding with a 48 px
        // bar stays 64, however often insets arrive.
        val basePaddingTop = view.paddingTop
        val basePaddingBottom = view.paddingBottom
        // If usePadding is false and the view has no margin layout params at call time, the
        // listener changes nothing.
        val margins = view.layoutParams as? ViewGroup.MarginLayoutParams
        val baseMarginTop = margins?.topMargin ?: 0
        val baseMarginBottom = margins?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val addTop = if (top) bars.top else 0
            val addBottom = if (bottom) bars.bottom else 0
            if (usePadding) {
                v.setPadding(v.paddingLeft, basePaddingTop + addTop, v.paddingRight, basePaddingBottom + addBottom)
            } else if (margins != null) {
                margins.topMargin = baseMarginTop + addTop
                margins.bottomMargin = baseMarginBottom + addBottom
                // Setting layoutParams again requests a layout, so the changed margins take
                // effect.
                v.layoutParams = margins
            }
            // The insets are passed on unconsumed, so child views still receive them.
            insets
        }
    }
}
