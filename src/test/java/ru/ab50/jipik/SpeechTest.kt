/*
 * Drives the voice path under Robolectric. say() feeds the shadow microphone a loud-then-silent
 * pattern and queues the phrase that the recognizer's decode returns for the next loud segment.
 * The main test walks GuideSession through wake, stop and quiet commands. It checks the
 * diagnostics list, which is newest first, holds twelve entries, and can be frozen and cleared,
 * and it checks that one microphone thread lives exactly as long as guidance. The other tests
 * cover the pure parts: VoiceIntent parsing, SpeechObservation decisions for the full and short
 * windows, and CommandWindow's sliding output.
 */
package ru.ab50.jipik

import android.Manifest
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** What the microphone gives, one entry per read of 512 samples: true is loud. */
private val microphone = LinkedBlockingQueue<Boolean>()

/**
 * Speaks [phrase]: 0.3 s of sound, then 0.7 s of silence, about eight times faster than real time.
 * Call it once before startGuidance, which needs the granted microphone.
 */
internal fun say(phrase: String) {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Every read pops one queued level, and an empty queue polls null and reads as silence, so the
    // microphone stays quiet between phrases.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // Sleeping 4 ms per 512-sample read (32 ms of audio at 16 kHz) is what makes speech
            // run about eight times faster than real time.
            Thread.sleep(4)
            audioData.fill(if (microphone.poll() == true) 10_000 else 0, offsetInShorts, offsetInShorts + sizeInShorts)
            return sizeInShorts
        }
    })
    // Queued before the audio, so decode finds it when this segment's loud samples arrive; phrases
    // are taken in order, one per loud segment.
    OfflineRecognizer.phrases += phrase
    // 10 loud reads (5 120 samples, 0.32 s) and then 22 quiet ones (11 264 samples, 0.704 s), so
    // the VAD can close the segment on silence.
    repeat(32) { microphone += it < 10 }
}

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    /**
     * Microphone threads are found by name in the shared JVM; diffing against a snapshot taken
     * before guidance isolates the ones this test started.
     */
    private fun microphoneThreads() = Thread.getAllStackTraces().keys.filter { it.name == "jipik-microphone" }.toSet()

    @Test
    fun voiceCommandsWakeStopAndQuietAndDiagnosticsShowEachDecision() {
        val session = GuideSession(app)
        session.enableDiagnostics(true)
        val before = microphoneThreads()
        say("Джипик")
        session.startGuidance()
        // The microphone's and the recognizer's start statuses race each other, so the heard wake
        // word is what shows that listening started.
        settle { session.status == "Готов к разговору. Скажи «Джипик» и вопрос" }
        say("Джипик, стоп")
        settle { session.stopped }
        // A fresh session over the same app already reads stopped, so the stop state outlives the
        // session object.
        assertTrue(GuideSession(app).stopped)
        say("Джипик, помолчи")
        settle { session.status == "Жду следующего обращения" }
        assertTrue(session.stopped)
        // This phrase lacks the address and is rejected, yet its decision is still recorded as the
        // fourth entry while lastRecognized keeps the previous phrase.
        say("какая погода")
        settle { session.speechDiagnostics.size == 4 }
        assertEquals("Джипик, помолчи", session.lastRecognized)
        // Newest first. Only the text after the last newline is compared here; the header line is
        // checked on its own.
        assertEquals(
            listOf("Отброшено: нет точного обращения «Джипик» в начале", "Принято: помолчи", "Принято: остановка", "Принято: обращение"),
            session.speechDiagnostics.map { it.substringAfterLast('\n') },
        )
        // Entries are numbered across the session, so the fourth heard phrase is #4.
        assertTrue(session.speechDiagnostics[0].startsWith("#4 · полная фраза VAD · "))
        // Nine more phrases bring the count to #13; the list keeps twelve, so #1 is gone and the
        // oldest kept is #2.
        repeat(9) { say("шум $it") }
        settle { session.speechDiagnostics[0].startsWith("#13 ") }
        assertEquals(12, session.speechDiagnostics.size)
        assertTrue(session.speechDiagnostics[11].startsWith("#2 "))
        // Once frozen, the next wake is still acted on (stopped clears) but adds no entry, so the
        // head stays #13.
        session.freezeDiagnostics()
        say("Джипик")
        settle { !session.stopped }
        assertTrue(session.speechDiagnostics[0].startsWith("#13 "))
        session.clearDiagnostics()
        assertEquals(emptyList<String>(), session.speechDiagnostics)
        val ours = microphoneThreads() - before
        // One thread for the whole run, however many phrases were heard.
        assertEquals(1, ours.size)
        session.stopGuidance()
        assertEquals("Микрофон выключен", session.voiceStatus)
        assertEquals("GPS выключен", session.gpsStatus)
        // The thread may still be finishing a read after stopGuidance returns, so the test waits
        // for it to end.
        settle { ours.none { it.isAlive } }
    }

    @Test
    fun voiceIntentNeedsTheAddressFirstAndAnExactCommand() {
        fun parse(text: String) = VoiceIntent.parse(text, dialogue = false, speaking = false, stopped = false)
        assertEquals(VoiceIntent.Wake, parse("  Джипик  "))
        assertEquals(VoiceIntent.Wake, parse("джипик, давай поговорим"))
        assertEquals(VoiceIntent.Stop, parse("Джипик, Стоп!"))
        assertEquals(VoiceIntent.Stop, parse("Джипик стой"))
        assertEquals(VoiceIntent.Stop, parse("Джипик: подожди."))
        assertEquals(VoiceIntent.Quiet, parse("Джипик — помолчи"))
        // The address must be the exact first word: a longer word or a word before it makes the
        // phrase ignored.
        assertEquals(VoiceIntent.Ignore, parse("Джипикс стоп"))
        assertEquals(VoiceIntent.Ignore, parse("Эй, Джипик, стоп"))
        // Extra words after a command turn it into a question carrying the text after the address.
        assertEquals(VoiceIntent.Question("стоп пожалуйста", true), parse("Джипик, стоп пожалуйста"))
        assertEquals(VoiceIntent.Question("Кто построил Кремль?", true), parse("Джипик, Кто построил Кремль?"))
        // Even in dialogue, an unaddressed phrase is ignored while speaking is true.
        assertEquals(VoiceIntent.Ignore, VoiceIntent.parse("А когда?", dialogue = true, speaking = true, stopped = false))
    }

    @Test
    fun shortWindowAcceptsOnlyStopAndQuiet() {
        // The second argument marks the short window, where only stop and quiet are accepted; the
        // full phrase also accepts wake and questions.
        assertEquals("Пустой результат распознавания", SpeechObservation.decision(" ", false))
        assertEquals("Отброшено: нет точного обращения «Джипик» в начале", SpeechObservation.decision("стоп", true))
        assertEquals("Отброшено: короткое окно допускает только остановку или «помолчи»", SpeechObservation.decision("Джипик", true))
        assertEquals("Принято: остановка", SpeechObservation.decision("Джипик, стоп", true))
        assertEquals("Принято: помолчи", SpeechObservation.decision("Джипик, помолчи", true))
        assertEquals("Принято: обращение", SpeechObservation.decision("Джипик", false))
        assertEquals("Принято как вопрос, не команда", SpeechObservation.decision("Джипик, где мы", false))
    }

    @Test
    fun commandWindowGivesTheLastSamplesOncePerStride() {
        val window = CommandWindow(capacity = 4, stride = 3)
        // Two samples fall short of the stride of three, so nothing is given.
        assertNull(window.accept(floatArrayOf(1f, 2f)))
        // The stride completes with three samples, fewer than the capacity, so all three are
        // given.
        assertEquals(listOf(1f, 2f, 3f), window.accept(floatArrayOf(3f))?.toList())
        // Seven samples have arrived since the last output: the last four are given and one counts
        // toward the next stride.
        assertEquals(listOf(4f, 5f, 6f, 7f), window.accept(floatArrayOf(4f, 5f, 6f, 7f))?.toList())
        // One sample of the last call carried over, so two more complete the stride.
        assertEquals(listOf(6f, 7f, 8f, 9f), window.accept(floatArrayOf(8f, 9f))?.toList())
        // Reset drops both the buffered samples and the stride count, so the window starts over as
        // new.
        window.reset()
        assertNull(window.accept(floatArrayOf(1f, 2f)))
        assertEquals(listOf(1f, 2f, 3f), window.accept(floatArrayOf(3f))?.toList())
    }
}
