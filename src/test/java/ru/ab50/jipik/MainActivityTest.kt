/*
 * Drives the pack import through the screen under Robolectric. Tapping the load button must start
 * an ACTION_OPEN_DOCUMENT picker, and answering it with a zip of two stories must end with a
 * button titled for story b and an info line that begins with the count of two stored stories.
 */
package ru.ab50.jipik

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun texts(view: View) = views(view).filterIsInstance<TextView>()

    @Test
    fun pickedPackIsImportedAndListed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        texts(root).first { it.text == "Загрузить пакет" }.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The pack is written into the app cache, and its Uri becomes the picker's result data.
        val pack = writePack(File(app.cacheDir, "picked.zip"), PackStory("a"), PackStory("b"))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pack))
        settle { texts(root).any { it.text == "Рассказ b" } }
        assertTrue(texts(root).any { it.text.startsWith("Сохранено рассказов: 2") })
    }
}
