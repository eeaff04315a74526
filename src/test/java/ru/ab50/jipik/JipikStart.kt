package ru.ab50.jipik

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Starts the app on its host here, Robolectric. Not a test: the README's start command runs it
 * with `mvn test -Dtest=JipikStart`. It does the host's part: grants what a user grants, lets
 * players prepare, answers the file picker with -Dpick=FILE.zip, taps the buttons named in
 * -Dtap=label,label in order, runs the main looper a few seconds after each and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class JipikStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run()
        println(screen(activity.window.decorView))
        System.getProperty("tap").orEmpty().split(',').filter { it.isNotBlank() }.forEach { label ->
            views(activity.window.decorView).first { it is TextView && it.text.toString() == label }.performClick()
            shadowOf(activity).nextStartedActivityForResult?.let { picked ->
                val file = File(System.getProperty("pick") ?: error("-Dpick=FILE.zip answers the file picker"))
                shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            run()
            println("--- $label\n${screen(activity.window.decorView)}")
        }
    }

    private fun run() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun screen(root: View) = views(root)
        .filter { it is TextView && it.visibility == View.VISIBLE && it.text.isNotEmpty() }
        .joinToString("\n") { (it as TextView).text.toString() }
}
