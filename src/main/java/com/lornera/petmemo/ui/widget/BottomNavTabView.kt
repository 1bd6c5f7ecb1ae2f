package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lornera.petmemo.R

/**
 * 自定义底栏 Tab：图标 + 选中指示背景 + 标题。
 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val iconView: ImageView
    private val textView: TextView
    /**
     * This frame's background is the selection indicator, which is set or cleared in applyState.
     */
    private val indicatorBox: FrameLayout

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true

        val ripple = TypedValue()
        // resolveAttribute returns false when the theme has no such attribute. In that case no
        // ripple background is set.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)) {
            background = ContextCompat.getDrawable(context, ripple.resourceId)
        }

        val iconSize = dp(22)
        indicatorBox = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(56), dp(30))
        }
        iconView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER)
        }
        indicatorBox.addView(iconView)

        textView = TextView(context).apply {
            textSize = 11f
            includeFontPadding = false
            isSingleLine = true
        }

        setPadding(0, dp(6), 0, dp(6))
        addView(indicatorBox)
        addView(
            textView,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(3) }
        )
    }

    fun bind(iconRes: Int, label: CharSequence) {
        iconView.setImageResource(iconRes)
        textView.text = label
        applyState()
    }

    /**
     * applyState reads isSelected, so super must run first to store the new flag before colors and
     * the typeface are chosen.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyState()
    }

    private fun applyState() {
        val color = ContextCompat.getColor(
            context,
            if (isSelected) R.color.tab_selected else R.color.tab_unselected
        )
        iconView.setColorFilter(color)
        textView.setTextColor(color)
        textView.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        // Setting the background to null removes the indicator entirely, rather than hiding it,
        // when the tab is not selected.
        if (isSelected) {
            indicatorBox.setBackgroundResource(R.drawable.bg_bottom_nav_indicator)
        } else {
            indicatorBox.background = null
        }
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 22 dp at a density of 2.75
     * gives 60.5, which becomes 60 px.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()
}
