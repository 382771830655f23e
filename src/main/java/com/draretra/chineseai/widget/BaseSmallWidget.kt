package com.draretra.chineseai.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.RemoteViews
import com.draretra.chineseai.MainActivity
import com.draretra.chineseai.R
import es.antonborri.home_widget.HomeWidgetLaunchIntent

/**
 * 小组件抽象基类。
 *
 * 各子类只需实现：
 *   - [renderViews]  根据 SharedPreferences 数据构建 RemoteViews
 *   - [linkHost]     点击时 Uri 的 host
 *   - [topicIdKey]   从 SP 取话题 id 的 key（可选，e.g. FunScene）
 */
abstract class BaseSmallWidget : AppWidgetProvider() {

    /** 子类构建自己的 RemoteViews */
    protected abstract fun renderViews(context: Context, prefs: SharedPreferences): RemoteViews

    /** 点击跳转的 host，e.g. "daily_sentence" */
    protected abstract val linkHost: String

    /** SP 中话题 id 的 key（可选），返回 null 表示不附加话题参数 */
    protected open val topicIdKey: String? = null

    final override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        for (widgetId in ids) {
            val views = renderViews(context, prefs)

            // 构建点击跳转 Uri
            val topicId = topicIdKey?.let { prefs.getString(it, "") ?: "" } ?: ""
            var uriStr = "smallwidget://$linkHost?homeWidget=true"
            if (topicId.isNotEmpty()) {
                uriStr += "&topicId=$topicId"
            }

            val launchIntent = HomeWidgetLaunchIntent.getActivity(
                context,
                MainActivity::class.java,
                Uri.parse(uriStr)
            )
            // Every subclass layout must contain a view with id widget_root, which is the tap
            // target for the whole widget.
            views.setOnClickPendingIntent(R.id.widget_root, launchIntent)

            manager.updateAppWidget(widgetId, views)
        }
    }

    companion object {
        const val PREFS_NAME = "HomeWidgetPreferences"

        /** 根据目标宽高计算 inSampleSize */
        private fun calculateInSampleSize(
            opts: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int,
        ): Int {
            // Yields the largest power of two that keeps both halved sides at or above the
            // request. For 2400x1800 against 600x600, halfW is 1200 and halfH is 900; 900>=600
            // doubles the size to 2, then 450<600 stops, so the decode is 1200x900. Images within
            // the request get 1.
            val (height, width) = opts.outHeight to opts.outWidth
            var sampleSize = 1
            if (height > reqHeight || width > reqWidth) {
                val halfH = height / 2
                val halfW = width / 2
                while (halfH / sampleSize >= reqHeight && halfW / sampleSize >= reqWidth) {
                    sampleSize *= 2
                }
            }
            return sampleSize
        }

        /** 两段式解码：先获取尺寸再缩放加载，失败返回 null */
        fun decodeSampledBitmap(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
            // runCatching turns any error thrown during either decode into null, and the return
            // inside it exits this function directly.
            return runCatching {
                // 1. 获取图片尺寸
                val options = BitmapFactory.Options().apply {
                    // The bounds-only pass fills outWidth and outHeight without allocating pixels;
                    // unreadable files leave them non-positive, which triggers the null return
                    // below.
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(path, options)

                if (options.outWidth <= 0 || options.outHeight <= 0) return null

                // 2. 缩放加载
                val sampledOptions = BitmapFactory.Options().apply {
                    inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                BitmapFactory.decodeFile(path, sampledOptions)
            }.getOrNull()
        }

        const val MAX_BG_DIMEN_PX = 600
    }
}
