/*
 * Runs speech recognition on the device. A microphone thread reads 16 kHz mono PCM and passes it
 * through a Silero voice activity detector, then hands finished utterances through a two-slot
 * queue to a decoder thread that runs a sherpa-onnx transducer. While isSpeaking() is true, a
 * CommandWindow also produces short frames kept in a single-slot reference, and the decoder takes
 * these ahead of the queue. Results and statuses are posted to the main looper and are dropped
 * unless the generation captured at start still matches. start() and stop() are synchronized, and
 * restart retries start every 100 ms while an older session's threads are still alive.
 */
package ru.ab50.jipik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Handler
import android.os.Looper
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

class LocalSpeech(
    private val context: Context,
    private val isSpeaking: () -> Boolean,
    private val onText: (String, Boolean) -> Unit,
    private val onDiagnostic: (SpeechObservation) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    /**
     * duringPlayback is true if any part of the audio overlapped playback. commandsOnly frames
     * reach onText only when they parse as Stop or Quiet and playback is still running.
     */
    private data class Captured(
        val samples: FloatArray,
        val duringPlayback: Boolean,
        val commandsOnly: Boolean = false,
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Capacity 2 means offer fails when the decoder falls behind. Extra segments are dropped with
     * a status instead of blocking the microphone thread.
     */
    private val queue = ArrayBlockingQueue<Captured>(2)
    /**
     * Holds only the newest command frame, so each set replaces an older frame that has not been
     * decoded yet.
     */
    private val commandFrame = AtomicReference<Captured?>(null)
    /**
     * Each call to start or stop increments this. Threads and posted callbacks compare it with
     * their captured token, so work from an older session does nothing once it changes.
     */
    @Volatile private var generation = 0
    @Volatile private var running = false
    /**
     * Published by the capture thread so that stop() and the decoder's error path can stop
     * recording from other threads.
     */
    @Volatile private var recorder: AudioRecord? = null
    /**
     * True from a start call until stop runs. restart calls start only while it holds.
     */
    private var requested = false
    private var capture: Thread? = null
    private var decoder: Thread? = null
    private val restart = Runnable { if (requested) start() }

    @Synchronized
    fun start() {
        requested = true
        // Removing any pending retry first keeps at most one restart queued.
        main.removeCallbacks(restart)
        if (running) return
        // Threads from a previous session may still be releasing the recognizer, VAD or recorder.
        // Retrying avoids running two sessions at once.
        if (capture?.isAlive == true || decoder?.isAlive == true) {
            onStatus("Освобождаю предыдущую голосовую сессию…")
            main.postDelayed(restart, 100)
            return
        }
        // When permission is missing, requested stays true but no retry is scheduled.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            onStatus("Разрешите доступ к микрофону")
            return
        }
        running = true
        val token = ++generation
        val decoderThread = Thread({
            var recognizer: OfflineRecognizer? = null
            try {
                postStatus(token, "Подготавливаю локальное распознавание…")
                // Loading the models from app assets happens here on the decoder thread, not on
                // the caller's thread.
                recognizer = OfflineRecognizer(
                    assetManager = context.assets,
                    config = OfflineRecognizerConfig(
                        modelConfig = OfflineModelConfig(
                            transducer = OfflineTransducerModelConfig(
                                encoder = "asr/encoder.int8.onnx",
                                decoder = "asr/decoder.onnx",
                                joiner = "asr/joiner.int8.onnx",
                            ),
                            tokens = "asr/tokens.txt",
                            numThreads = 2,
                            provider = "cpu",
                            modelType = "transducer",
                        ),
                    ),
                )
                // The 100 ms poll timeout makes the loop re-check running and generation even when
                // no audio arrives. A pending command frame is always taken before queued
                // segments.
                while (running && generation == token) {
                    val audio = commandFrame.getAndSet(null)
                        ?: queue.poll(100, TimeUnit.MILLISECONDS)
                        ?: continue
                    recognizer.createStream().use { stream ->
                        stream.acceptWaveform(audio.samples, 16_000)
                        val startedAt = System.nanoTime()
                        recognizer.decode(stream)
                        val text = recognizer.getResult(stream).text.trim()
                        val observation = SpeechObservation(
                            text = text,
                            commandsOnly = audio.commandsOnly,
                            decodeMs = (System.nanoTime() - startedAt) / 1_000_000,
                            decision = SpeechObservation.decision(text, audio.commandsOnly),
                        )
                        if (audio.commandsOnly) {
                            // Command frames are parsed as if speech is playing. Any other intent
                            // only reports the diagnostic, and return@use leaves the stream block,
                            // not the loop.
                            val intent = VoiceIntent.parse(text, dialogue = false, speaking = true, stopped = false)
                            if (intent != VoiceIntent.Stop && intent != VoiceIntent.Quiet) {
                                main.post {
                                    if (running && generation == token) onDiagnostic(observation)
                                }
                                return@use
                            }
                        }
                        main.post {
                            if (running && generation == token) {
                                // A Stop or Quiet frame is still discarded if playback ended
                                // before this main-thread callback ran. Ordinary segments are
                                // always accepted, but blank text is only shown as a diagnostic.
                                val accepted = !audio.commandsOnly || isSpeaking()
                                val shown = observation.copy(
                                    decision = if (accepted) observation.decision else "Отброшено: озвучка уже завершилась",
                                )
                                onDiagnostic(shown)
                                if (accepted && text.isNotBlank()) onText(text, audio.duringPlayback)
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // A recognizer failure ends the whole session: clearing running ends the capture
                // loop, and the shared recorder is stopped.
                postStatus(token, "Локальное распознавание остановилось. Выключите и включите Джипика")
                running = false
                runCatching { recorder?.stop() }
            } catch (_: LinkageError) {
                postStatus(token, "Не удалось загрузить голосовой движок на этом устройстве")
                running = false
                runCatching { recorder?.stop() }
            } finally {
                runCatching { recognizer?.release() }
            }
        }, "jipik-asr")
        decoderThread.start()
        decoder = decoderThread
        val thread = Thread({
            var vad: Vad? = null
            var record: AudioRecord? = null
            var echoCanceler: AcousticEchoCanceler? = null
            try {
                vad = Vad(
                    assetManager = context.assets,
                    config = VadModelConfig(
                        sileroVadModelConfig = SileroVadModelConfig(
                            model = "asr/silero_vad.onnx",
                            minSilenceDuration = 0.65f,
                            minSpeechDuration = 0.20f,
                            maxSpeechDuration = 30f,
                        ),
                    ),
                )
                // getMinBufferSize returns a negative error code on unsupported parameters, and
                // check turns that into an exception handled below.
                val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                check(minimum > 0)
                // The buffer is at least 32_000 bytes, which is one second of 16-bit mono audio at
                // 16 kHz. For example, a minimum of 1280 gives max(5120, 32000) = 32000.
                record = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    16_000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    max(minimum * 4, 32_000),
                )
                check(record.state == AudioRecord.STATE_INITIALIZED)
                recorder = record
                echoCanceler = if (AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler.create(record.audioSessionId)?.apply { setEnabled(true) }
                } else {
                    null
                }
                // stop may have run while the VAD and recorder were being built. In that case
                // recording never starts and finally cleans up.
                if (running && generation == token) {
                    record.startRecording()
                    check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                    postStatus(
                        token,
                        if (echoCanceler?.enabled == true) {
                            "Слушаю локально · эхоподавление включено"
                        } else {
                            "Слушаю локально · эхоподавление не подтверждено"
                        },
                    )
                    // 512 samples are 32 ms of audio at 16 kHz.
                    val buffer = ShortArray(512)
                    var duringPlayback = false
                    val commandWindow = CommandWindow()
                    while (running && generation == token) {
                        val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                        // A negative read is an AudioRecord error code, and throwing it ends the
                        // session through the catch below.
                        if (read < 0) throw IllegalStateException("Audio read failed")
                        if (read == 0) continue
                        // Once any audio of an utterance overlaps playback, the whole utterance
                        // stays marked as heard during playback until the VAD goes quiet.
                        val speaking = isSpeaking()
                        duringPlayback = duringPlayback || speaking
                        // Scales 16-bit PCM to [-1, 1): -32768 becomes -1.0 and 16384 becomes 0.5.
                        val samples = FloatArray(read) { index -> buffer[index] / 32768.0f }
                        if (speaking) {
                            commandWindow.accept(samples)?.let {
                                commandFrame.set(Captured(it, duringPlayback = true, commandsOnly = true))
                            }
                        } else {
                            // Outside playback, partial command audio and any undecoded command
                            // frame are discarded.
                            commandWindow.reset()
                            commandFrame.set(null)
                        }
                        vad.acceptWaveform(samples)
                        // Drains every completed segment, since one read can finish more than one.
                        while (!vad.empty()) {
                            val segment = vad.front()
                            vad.pop()
                            // offer never blocks, so a full queue drops the segment but capture
                            // keeps its pace.
                            if (!queue.offer(Captured(segment.samples, duringPlayback))) {
                                postStatus(token, "Распознавание не успевает обрабатывать речь")
                            }
                        }
                        // The playback flag is cleared only once the VAD is idle and has no
                        // pending segments, so the next utterance starts unmarked.
                        if (!vad.isSpeechDetected() && vad.empty()) duringPlayback = false
                    }
                }
            } catch (_: Exception) {
                // Suppressed when running is already false, so failures caused by stop or by the
                // decoder's error path post no status here.
                if (running) postStatus(token, "Микрофон недоступен. Проверьте разрешение и другие приложения")
            } catch (_: LinkageError) {
                postStatus(token, "Не удалось загрузить обработчик микрофона на этом устройстве")
            } finally {
                // This cleanup runs on every exit path and clears leftover audio so a later
                // session starts empty.
                running = false
                runCatching { record?.stop() }
                echoCanceler?.release()
                record?.release()
                recorder = null
                runCatching { vad?.release() }
                queue.clear()
                commandFrame.set(null)
            }
        }, "jipik-microphone")
        thread.start()
        capture = thread
    }

    private fun postStatus(token: Int, status: String) {
        // The generation check runs on the main thread, so a status from an older session is
        // dropped even if it was posted before stop.
        main.post { if (generation == token) onStatus(status) }
    }

    @Synchronized
    fun stop() {
        requested = false
        main.removeCallbacks(restart)
        generation++
        running = false
        queue.clear()
        commandFrame.set(null)
        runCatching { recorder?.stop() }
        onStatus("Микрофон выключен")
    }
}
