/*
 * Robolectric tests of three home-screen widgets. Each test writes values into the shared
 * preferences the widgets read, then places a widget through the shadow AppWidgetManager so its
 * provider builds the views. It then checks the texts, colours and image shown, and the Uri that a
 * tap opens in MainActivity. Because show clears the preferences first, no value leaks from one
 * test, or from one loop pass, into the next.
 */
package com.draretra.chineseai.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.draretra.chineseai.MainActivity
import com.draretra.chineseai.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Native graphics, so undecodable files fail to decode as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** Puts the widget on the home screen as the launcher does: the provider's onUpdate builds its views. */
    private fun show(provider: Class<out BaseSmallWidget>, layout: Int, vararg prefs: Pair<String, String>): View {
        // clear() runs before the puts, and commit() writes synchronously, so the provider sees
        // exactly these values when the widget is created next.
        val edit = context.getSharedPreferences(BaseSmallWidget.PREFS_NAME, Context.MODE_PRIVATE).edit().clear()
        prefs.forEach { (key, value) -> edit.putString(key, value) }
        edit.commit()
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // createWidget registers a widget of this provider and layout, and getViewFor inflates the
        // views the provider set for it.
        return manager.getViewFor(manager.createWidget(provider, layout))
    }

    /**
     * The !! fails at once when the id is not in the inflated layout.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Taps the widget and returns the Uri that MainActivity is opened with. */
    private fun tapUri(view: View): String {
        view.findViewById<View>(R.id.widget_root)!!.performClick()
        // Takes the next intent started from the application; the click must have started
        // MainActivity, and the intent's data carries the widget's deep link.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        return started.data.toString()
    }

    @Test
    fun dailySentenceShowsPrefsAndOpensItsLink() {
        val view = show(DailySentenceWidget::class.java, R.layout.widget_daily_sentence,
            "ds_title" to "今日", "ds_content" to "学而时习之")
        assertEquals("今日", view.text(R.id.widget_title))
        assertEquals("学而时习之", view.text(R.id.widget_content))
        assertEquals("smallwidget://daily_sentence?homeWidget=true", tapUri(view))
    }

    @Test
    fun speakingPracticeKeepsDefaultTextsForEmptyValues() {
        // An empty title falls back to the widget's default string resource, while non-empty
        // content is shown as given.
        val view = show(SpeakingPracticeWidget::class.java, R.layout.widget_speaking_practice,
            "sp_title" to "", "sp_content" to "跟我读")
        assertEquals(context.getString(R.string.widget_speaking_practice_title), view.text(R.id.widget_title))
        assertEquals("跟我读", view.text(R.id.widget_content))
        assertEquals("smallwidget://speaking_practice?homeWidget=true", tapUri(view))
    }

    @Test
    fun funSceneShowsImageColourAndTopic() {
        val image = File(context.cacheDir, "scene.png")
        // Writes a real PNG much larger than the widget shows, so the provider must load it at a
        // reduced size.
        image.outputStream().use { Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val view = show(FunSceneWidget::class.java, R.layout.widget_fun_scene,
            "fs_scene_title" to "在餐厅", "fs_content_color" to "#FF112233",
            "fs_image" to image.path, "fs_topic_id" to "42")
        assertEquals("在餐厅", view.text(R.id.widget_scene_title))
        assertEquals(context.getString(R.string.widget_fun_scene_subtitle), view.text(R.id.widget_scene_subtitle))
        // fs_content_color is parsed as an ARGB hex string and applied to the scene title's text.
        assertEquals(0xFF112233.toInt(), view.findViewById<TextView>(R.id.widget_scene_title)!!.currentTextColor)
        val bitmap = (view.findViewById<ImageView>(R.id.widget_scene_image)!!.drawable as BitmapDrawable).bitmap
        assertEquals(1200, bitmap.width) // sampled down by 2, still at least 600 px
        // fs_topic_id is appended to the link as the topicId query parameter.
        assertEquals("smallwidget://fun_scene?homeWidget=true&topicId=42", tapUri(view))
    }

    @Test
    fun funScenePlaceholderWhenImageMissingOrUndecodable() {
        val broken = File(context.cacheDir, "broken.png").apply { writeText("not an image") }
        // Three failure cases: an empty path, a path to no file, and a file that is not an image;
        // each must show the placeholder.
        for (path in listOf("", "/no/such/file.png", broken.path)) {
            // "bad" is not a colour, so the title is expected to stay white.
            val view = show(FunSceneWidget::class.java, R.layout.widget_fun_scene, "fs_image" to path, "fs_content_color" to "bad")
            val placeholder = (view.findViewById<ImageView>(R.id.widget_scene_image)!!.drawable as BitmapDrawable).bitmap
            assertEquals(0xFF1E5F74.toInt(), placeholder.getPixel(0, 0)) // the placeholder's colour
            assertEquals(0xFFFFFFFF.toInt(), view.findViewById<TextView>(R.id.widget_scene_title)!!.currentTextColor)
        }
    }
}
