/*
 * Daily-sentence widget: fills its layout's title and content from ds_title and ds_content, and
 * taps open the app through the daily_sentence host.
 */
package com.draretra.chineseai.widget

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.draretra.chineseai.R

/**
 * 每日一句小组件。
 */
class DailySentenceWidget : BaseSmallWidget() {

    override val linkHost: String = "daily_sentence"

    override fun renderViews(context: Context, prefs: SharedPreferences): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_daily_sentence)

        // A missing or empty value leaves the layout's own default text in place.
        prefs.getString("ds_title", null)?.takeIf { it.isNotEmpty() }?.let {
            views.setTextViewText(R.id.widget_title, it)
        }
        prefs.getString("ds_content", null)?.takeIf { it.isNotEmpty() }?.let {
            views.setTextViewText(R.id.widget_content, it)
        }

        return views
    }
}
