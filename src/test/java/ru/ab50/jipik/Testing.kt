package ru.ab50.jipik

import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities

val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, as the device would, until the condition holds or ten seconds pass. */
fun settle(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not reached" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Players prepare and last a second, as real audio would. */
fun playableAudio() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }

/** A validated network, which GuideSession counts as online. */
fun online() {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** A GPS fix from the device. GpsSource takes a fix a second at most, so the clock moves on first. */
fun gpsFix(latitude: Double, longitude: Double, accuracy: Float = 10f) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude; it.longitude = longitude; it.accuracy = accuracy
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

/** The view and all views under it. */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

class PackStory(val id: String, val place: StoryPlace? = null, val audio: ByteArray = "audio of $id".toByteArray())

fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Writes a pack in StoryStore's format; damaged gives one story audio that does not match its hash. */
fun writePack(file: File, vararg stories: PackStory, damaged: Boolean = false): Uri {
    val rows = JSONArray()
    stories.forEach { story ->
        rows.put(JSONObject().put("story_id", story.id).put("title", "Рассказ ${story.id}").put("text", "Текст ${story.id}")
            .put("source", "архив").put("audio_sha256", sha256(story.audio)).put("audio_bytes", story.audio.size)
            .apply { story.place?.let { put("place", JSONObject().put("latitude", it.latitude).put("longitude", it.longitude).put("radius_meters", it.radiusMeters)) } })
    }
    ZipOutputStream(file.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("manifest.json"))
        zip.write(JSONObject().put("schema_version", 1).put("stories", rows).toString().toByteArray())
        stories.distinctBy { sha256(it.audio) }.forEachIndexed { index, story ->
            zip.putNextEntry(ZipEntry("audio/${sha256(story.audio)}"))
            zip.write(if (damaged && index == 0) story.audio.reversedArray() + 1 else story.audio)
        }
    }
    return Uri.fromFile(file)
}
