/*
 * Speaking-practice widget: fills its layout's title and content from sp_title and sp_content, and
 * taps open the app through the speaking_practice host.
 */
package com.draretra.chineseai.widget

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.draretra.chineseai.R

/**
 * 口语练习小组件。
 */
class SpeakingPracticeWidget : BaseSmallWidget() {

    override val linkHost: String = "speaking_practice"

    override fun renderViews(context: Context, prefs: SharedPreferences): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_speaking_practice)

        // A missing or empty value leaves the layout's own default text in place.
        prefs.getString("sp_title", null)?.takeIf { it.isNotEmpty() }?.let {
            views.setTextViewText(R.id.widget_title, it)
        }
        prefs.getString("sp_content", null)?.takeIf { it.isNotEmpty() }?.let {
            views.setTextViewText(R.id.widget_content, it)
        }

        return views
    }
}
