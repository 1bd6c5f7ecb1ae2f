/*
 * Bottom sheet that shows one feeding guide: title, reading time and full text. The article's
 * fields travel in the arguments, so the sheet survives recreation.
 */
package com.lornera.petmemo.ui.knowledge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.LocalKnowledge

class ArticleSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val args = requireArguments()
        val pad = resources.getDimensionPixelSize(R.dimen.page_padding)
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad * 2)
        }
        column.addView(TextView(ctx).apply {
            text = args.getString(ARG_TITLE)
            textSize = 18f
            paint.isFakeBoldText = true
            setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
        })
        column.addView(TextView(ctx).apply {
            text = getString(R.string.article_reading_fmt, args.getInt(ARG_MINUTES))
            textSize = 12f
            setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
            setPadding(0, pad / 4, 0, pad / 2)
        })
        column.addView(TextView(ctx).apply {
            text = args.getString(ARG_BODY)
            textSize = 15f
            setLineSpacing(0f, 1.3f)
            setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
        })
        return ScrollView(ctx).apply { addView(column) }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MINUTES = "minutes"
        private const val ARG_BODY = "body"
        const val TAG = "article_sheet"

        fun show(fragmentManager: FragmentManager, article: LocalKnowledge.Article) {
            ArticleSheet().apply {
                arguments = bundleOf(
                    ARG_TITLE to article.title,
                    ARG_MINUTES to article.readingMinutes,
                    ARG_BODY to article.body
                )
            }.show(fragmentManager, TAG)
        }
    }
}
