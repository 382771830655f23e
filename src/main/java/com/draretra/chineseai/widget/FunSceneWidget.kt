/*
 * Fun-scene widget: sets the title and subtitle, an optional text colour and a background image
 * from stored preferences, and adds the fs_topic_id value to the tap link. The image is decoded
 * from a file path and downsampled by a power of two toward 600 px per side. Whenever the path is
 * empty, the file is absent or decoding fails, it falls back to the bundled preview drawable.
 */
package com.draretra.chineseai.widget

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.draretra.chineseai.R
import java.io.File

/**
 * 趣味场景小组件。
 */
class FunSceneWidget : BaseSmallWidget() {

    override val linkHost: String = "fun_scene"

    /**
     * Its value becomes the topicId parameter of the tap Uri built in the base class.
     */
    override val topicIdKey: String = "fs_topic_id"

    override fun renderViews(context: Context, prefs: SharedPreferences): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_fun_scene)

        prefs.getString("fs_scene_title", null)?.takeIf { it.isNotEmpty() }?.let {
            views.setTextViewText(R.id.widget_scene_title, it)
        }
        prefs.getString("fs_scene_subtitle", null)?.takeIf { it.isNotEmpty() }?.let {
            views.setTextViewText(R.id.widget_scene_subtitle, it)
        }

        // 文字颜色
        val colorStr = prefs.getString("fs_content_color", "") ?: ""
        if (colorStr.isNotEmpty()) {
            // Color.parseColor throws on strings it cannot parse, such as "#12"; that failure
            // becomes null, and both texts keep their layout colour.
            runCatching { Color.parseColor(colorStr) }.getOrNull()?.let { argb ->
                views.setTextColor(R.id.widget_scene_title, argb)
                views.setTextColor(R.id.widget_scene_subtitle, argb)
            }
        }

        val imagePath = prefs.getString("fs_image", "") ?: ""
        if (imagePath.isNotEmpty()) {
            val imageFile = File(imagePath)
            if (imageFile.exists()) {
                // 1. 执行 Bitmap 解码（I/O 耗时操作）
                val bitmap = decodeSampledBitmap(imagePath, MAX_BG_DIMEN_PX, MAX_BG_DIMEN_PX)
                if (bitmap != null) {
                    views.setImageViewBitmap(R.id.widget_scene_image, bitmap)
                } else {
                    // 解码失败回退占位图
                    views.setImageViewResource(R.id.widget_scene_image, R.drawable.widget_preview_scene)
                }
            } else {
                // 文件不存在回退占位图
                views.setImageViewResource(R.id.widget_scene_image, R.drawable.widget_preview_scene)
            }
        } else {
            // 无图片路径时使用占位图
            views.setImageViewResource(R.id.widget_scene_image, R.drawable.widget_preview_scene)
        }

        // Made visible in every case, since each branch above sets either the decoded bitmap or
        // the placeholder.
        views.setViewVisibility(R.id.widget_scene_image, View.VISIBLE)

        return views
    }
}
