package ru.ab50.jipik

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on its host here, Robolectric. Not a test: the README's start command runs it
 * with `mvn test -Dtest=JipikStart`. It does the host's part: grants what a user grants, gives a
 * validated network, lets players prepare, then takes the user's steps from -Dsteps (a button's
 * label, say:<phrase> into the microphone, gps:<lat>,<lon>), answers the file picker with -Dpick,
 * runs the main looper -Dseconds after each and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class JipikStart {
    @Test
    fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        online()
        playableAudio()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        run()
        println(screen(root))
        System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            when {
                step.startsWith("say:") -> say(step.removePrefix("say:"))
                step.startsWith("gps:") -> step.removePrefix("gps:").split(',').map { it.trim().toDouble() }.let { (lat, lon) -> gpsFix(lat, lon) }
                else -> views(root).first { it is TextView && it.text.toString() == step }.performClick()
            }
            shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }?.let { picker ->
                val file = File(System.getProperty("pick") ?: error("-Dpick=FILE.zip answers the file picker"))
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            run()
            println("--- $step\n${screen(root)}")
        }
    }

    private fun run() = repeat(System.getProperty("seconds", "3").toInt() * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    private fun screen(root: View) = views(root)
        .filter { it is TextView && it.visibility == View.VISIBLE && it.text.isNotEmpty() }
        .joinToString("\n") { (it as TextView).text.toString() }
}
