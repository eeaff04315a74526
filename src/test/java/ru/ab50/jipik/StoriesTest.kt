/*
 * Tests the story side of GuideSession and its helpers. It covers StoryStore importing and
 * refusing zip packs, playback through completion, audio focus and stop/wake, and GPS-driven
 * starts. It also covers the pure GeoNarration, PrefetchGate and StoryPlace rules. session()
 * stores a pack through a separate StoryStore before the GuideSession opens, so the session loads
 * it the way it would on a restart. settle() runs the main looper until asynchronous state such as
 * busy, playing or status reaches the awaited value.
 */
package ru.ab50.jipik

import android.Manifest
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    /**
     * Each pack gets a new temp file in the cache, so packs never overwrite one another.
     */
    private fun file() = File.createTempFile("pack", ".zip", app.cacheDir)

    /** Stores the pack as an earlier run did, then opens the session as MainActivity does. */
    private fun session(vararg stories: PackStory): GuideSession {
        // Gives every player a one-second length, so stories prepare and finish well within
        // settle's ten seconds.
        playableAudio()
        if (stories.isNotEmpty()) StoryStore(app).importPack(writePack(file(), *stories))
        // Waits for the session's asynchronous load; with no stories the condition holds at once.
        return GuideSession(app).also { s -> settle { s.stories.size == stories.size } }
    }

    /**
     * A story counts as playing only when the playing flag, the current id and the status all
     * agree.
     */
    private fun GuideSession.plays(id: String) = settle { playing && current?.id == id && status == "Рассказ $id" }

    @Test
    fun importedStoriesOutliveDamagedPackAndRestart() {
        val s = session()
        s.importPack(writePack(file(), PackStory("a"), PackStory("b")))
        settle { !s.busy }
        assertTrue(s.status.startsWith("Сохранено рассказов: 2"))
        // The damaged pack is refused as a whole, so a and b remain and c is not added.
        s.importPack(writePack(file(), PackStory("c"), damaged = true))
        settle { !s.busy }
        assertTrue(s.status.startsWith("Пакет не принят: Повреждено аудио"))
        assertEquals(listOf("a", "b"), s.stories.map { it.id })
        // A new session reads the stored stories back without any import.
        val restarted = GuideSession(app)
        settle { restarted.stories.map { it.id } == listOf("a", "b") }
        assertEquals("Рассказы доступны без сети", restarted.status)
    }

    @Test
    fun playedStoryIsHeardOnCompletion() {
        val s = session(PackStory("a"))
        s.play(s.stories[0])
        s.plays("a")
        // Heard is set when the one-second audio completes.
        settle { s.heard(s.stories[0]) }
        assertEquals("Рассказ прослушан", s.status)
    }

    @Test
    fun nextSkipsHeardStoriesUnlessRepeats() {
        val s = session(PackStory("a"), PackStory("b"))
        // Marked heard through another StoryStore; the session sees it because both use the app's
        // storage.
        StoryStore(app).complete("a")
        s.next()
        s.plays("b")
        StoryStore(app).complete("b")
        s.next()
        assertEquals("Все загруженные рассказы уже прослушаны", s.status)
        // With repeats allowed, heard stories are eligible again and a is picked first.
        s.allowRepeats(true)
        s.next()
        s.plays("a")
    }

    @Test
    fun usableFixInsidePlaceStartsItsStory() {
        val s = session(PackStory("a", StoryPlace(55.0, 37.0, 100.0)))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        s.setForeground(true)
        s.enableGps(true)
        // 55.01 is about 1.1 km north, outside the 100 m place: the fix is accepted but starts
        // nothing.
        gpsFix(55.01, 37.0)
        settle { s.gpsStatus == "GPS: точность 10 м" }
        // A 51 m accuracy is not usable even at the centre, so the status falls back to waiting.
        gpsFix(55.0, 37.0, 51f)
        settle { s.gpsStatus == "Ожидаю точную позицию GPS" }
        assertNull(s.current)
        gpsFix(55.0, 37.0)
        s.plays("a")
        // Turns location updates off before the test ends.
        s.enableGps(false)
    }

    @Test
    fun stopReleasesPlaybackAndBlocksStoriesUntilWake() {
        val s = session(PackStory("a"))
        s.play(s.stories[0])
        s.plays("a")
        s.stop()
        assertFalse(s.playing)
        s.play(s.stories[0])
        // After stop, play is refused until wake, so no story becomes current.
        assertNull(s.current)
        s.wake()
        s.play(s.stories[0])
        s.plays("a")
    }

    @Test
    fun transientFocusLossPausesAndGainResumes() {
        val s = session(PackStory("a"))
        s.play(s.stories[0])
        s.plays("a")
        // Calls the last focus request's listener directly, in place of another app's sound.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(s.playing)
        assertEquals("Рассказ приостановлен другим звуком", s.status)
        // Two seconds pass while paused, longer than the one-second story, yet it is not heard:
        // paused playback does not advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(s.heard(s.stories[0]))
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(s.playing)
        assertEquals("Продолжаю рассказ", s.status)
        settle { s.heard(s.stories[0]) }
    }

    /** A pack whose stories all share the one-byte audio, plus an extra entry if named. */
    private fun zip(version: Int, vararg ids: String, bytes: Int = 1, extra: String? = null) = file().also { f ->
        val hash = sha256(byteArrayOf(1))
        // audio_bytes defaults to 1, the stored length; any other value makes the declared size
        // disagree with the entry.
        val rows = ids.joinToString(",") { """{"story_id":"$it","title":"T","text":"","source":"","audio_sha256":"$hash","audio_bytes":$bytes}""" }
        ZipOutputStream(f.outputStream()).use { z ->
            mapOf("manifest.json" to """{"schema_version":$version,"stories":[$rows]}""", "audio/$hash" to "\u0001", extra to "")
                .forEach { (name, data) -> name?.let { z.putNextEntry(ZipEntry(it)); z.write(data.toByteArray()) } }
        }
    }.let(Uri::fromFile)

    @Test
    fun storeRefusesBadPacksAndKeepsItsStories() {
        val store = StoryStore(app)
        store.importPack(zip(1, "a"))
        fun refused(message: String, uri: Uri) =
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { store.importPack(uri) }.message)
        refused("Недопустимое имя файла", zip(1, "b", extra = "../b"))
        refused("Повреждено аудио: T", zip(1, "b", bytes = 2))
        // A duplicated story id fails a plain require, which gives Kotlin's default message.
        refused("Failed requirement.", zip(1, "b", "b"))
        refused("Неизвестная версия пакета", zip(2, "b"))
        // Every refused pack left the earlier story a in place.
        assertEquals(listOf("a"), store.load().map { it.id })
    }

    @Test
    fun importAroundKeeps60KmPlusRadiusAndProtectedStory() {
        val store = StoryStore(app)
        // At 111.19493 km per degree of latitude, at(km) lies that many kilometres north of the
        // 55.0 fix.
        fun at(km: Double, radius: Double = 500.0) = StoryPlace(55.0 + km / 111.19493, 37.0, radius)
        // Traced: edge is 60.4 − 0.5 = 59.9 km away and kept; far is 65 − 4.9 = 60.1 km and
        // dropped; kept at 90 km survives only because it is protected; free has no place and is
        // kept.
        val far = PackStory("far", at(65.0, 4900.0))
        val pack = writePack(file(), PackStory("edge", at(60.4)), far, PackStory("kept", at(90.0)), PackStory("free"))
        val kept = store.importPack(pack, keepAround = fix(55.0), protectedId = "kept", packHash = "1".repeat(64))
        assertEquals(listOf("edge", "kept", "free"), kept.map { it.id })
        assertFalse(File(app.filesDir, "narration/audio/${sha256(far.audio)}").exists())
        // A pack thinned by keepAround is not recorded as held under its hash; an unfiltered
        // import is.
        assertFalse(store.hasPack("1".repeat(64)))
        store.importPack(writePack(file(), PackStory("edge", at(60.4))), packHash = "2".repeat(64))
        assertTrue(store.hasPack("2".repeat(64)))
        assertFalse(store.hasPack("3".repeat(64)))
    }

    private fun fix(lat: Double, accuracy: Float = 10f, at: Long = 0) = PositionFix(lat, 37.0, accuracy, at)

    @Test
    fun geographyPicksNearestUsableUnheardStoryAndSuppressesUntilLeft() {
        val geo = GeoNarration()
        // a, b and c lie about 0, 111 and 1 112 m north of 55.0; the default fix at 55.0006 is
        // about 67 m from a and 44 m from b, so both are inside 200 m and b is nearest.
        val stories = listOf("a" to 55.0, "b" to 55.001, "c" to 55.01).map { (id, lat) -> Story(id, id, "", "", 1, "", StoryPlace(lat, 37.0, 200.0)) }
        fun pick(f: PositionFix = fix(55.0006), now: Long = 0, blocked: Boolean = false, repeats: Boolean = false, heard: String = "") =
            geo.select(stories, f, now, blocked, repeats) { it.id == heard }?.id
        assertEquals("b", pick())
        assertEquals("a", pick(heard = "b"))
        assertEquals("b", pick(heard = "b", repeats = true))
        // A blocked pick, a 51 m fix, or a fix taken at 0 but judged at 30 001 ms each give
        // nothing.
        assertNull(pick(blocked = true) ?: pick(fix(55.0006, 51f)) ?: pick(now = 30_001))
        geo.suppress("b")
        assertEquals("a", pick())
        // 55.02 is far from b, but an unusable fix does not count as leaving, so b stays
        // suppressed on the next pick.
        assertNull(pick(fix(55.02, 51f)))
        assertEquals("a", pick())
        // A usable fix outside lifts the suppression even while blocked.
        assertNull(pick(fix(55.02), blocked = true))
        assertEquals("b", pick())
    }

    @Test
    fun prefetchWaitsForNetworkIdleUsableFixMinuteAndTenKm() {
        val gate = PrefetchGate()
        fun begin(lat: Double, now: Long = 0, online: Boolean = true, busy: Boolean = false, accuracy: Float = 10f) =
            gate.begin(fix(lat, accuracy, now), now, online, busy)
        // No network, a busy session, or a 51 m fix each refuse a start.
        assertFalse(begin(55.0, online = false) || begin(55.0, busy = true) || begin(55.0, accuracy = 51f))
        assertTrue(begin(55.0))
        // Within a minute of the last start nothing begins, even a degree away.
        assertFalse(begin(56.0, 59_999))
        assertTrue(begin(55.0, 60_000))
        // Distance is measured from the completed fix: 55.089 is about 9.9 km away and refused,
        // while 55.091 is about 10.1 km away and allowed.
        gate.completed(fix(55.0))
        assertFalse(begin(55.089, 120_000))
        assertTrue(begin(55.091, 120_000))
    }

    @Test
    fun placeKeepsCoordinatesAndRadiusInRange() {
        // Both bounds are inclusive: latitude ±90, longitude ±180 and a radius from 50 to 5 000 m.
        StoryPlace(-90.0, -180.0, 50.0)
        StoryPlace(90.0, 180.0, 5000.0)
        fun refused(lat: Double, lon: Double, radius: Double) =
            assertThrows(IllegalArgumentException::class.java) { StoryPlace(lat, lon, radius) }
        refused(0.0, 0.0, 49.9); refused(0.0, 0.0, 5000.1); refused(90.1, 0.0, 50.0); refused(0.0, -180.1, 50.0); refused(Double.NaN, 0.0, 50.0)
    }
}
