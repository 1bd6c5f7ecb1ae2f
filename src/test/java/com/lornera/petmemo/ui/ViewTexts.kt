package com.lornera.petmemo.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every TextView's text under view, one per line, in layout order. */
internal fun texts(view: View): String = when (view) {
    is ViewGroup -> (0 until view.childCount).joinToString("\n") { texts(view.getChildAt(it)) }
    is TextView -> view.text.toString()
    else -> ""
}
