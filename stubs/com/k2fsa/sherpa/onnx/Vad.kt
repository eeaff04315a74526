// Stand-in for the on-device speech engine: a plain replacement so that the app's code runs; not the real engine.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.abs

private const val SAMPLE_RATE = 16_000

/** Peak level at or below which audio counts as silence, for both the VAD and the recognizer. */
internal const val SILENCE_LEVEL = 0.02f

internal fun isLoud(samples: FloatArray) = samples.any { abs(it) > SILENCE_LEVEL }

class SpeechSegment(val samples: FloatArray)

/** Splits audio into speech segments by loudness, deciding per incoming chunk. */
class Vad(assetManager: AssetManager, config: VadModelConfig) {
    private val minSilence = (config.sileroVadModelConfig.minSilenceDuration * SAMPLE_RATE).toInt()
    private val minSpeech = (config.sileroVadModelConfig.minSpeechDuration * SAMPLE_RATE).toInt()
    private val open = FloatArray((config.sileroVadModelConfig.maxSpeechDuration * SAMPLE_RATE).toInt())
    private val segments = ArrayDeque<SpeechSegment>()
    private var speaking = false
    private var length = 0
    /** Quiet samples at the end of the open segment. */
    private var quiet = 0

    fun acceptWaveform(samples: FloatArray) {
        val loud = isLoud(samples)
        if (!speaking && !loud) return
        speaking = true
        for (sample in samples) {
            // A segment that reaches the maximum length is cut and the next one starts here.
            if (length == open.size) finish(length)
            open[length++] = sample
        }
        quiet = if (loud) 0 else minOf(quiet + samples.size, length)
        if (quiet >= minSilence) {
            finish(length - quiet)
            speaking = false
        }
    }

    /** Keeps the first [keep] samples of the open segment, unless that is shorter than minSpeech. */
    private fun finish(keep: Int) {
        if (keep >= minSpeech) segments.addLast(SpeechSegment(open.copyOf(keep)))
        length = 0
        quiet = 0
    }

    fun empty() = segments.isEmpty()

    fun front() = segments.first()

    fun pop() {
        segments.removeFirst()
    }

    fun isSpeechDetected() = speaking

    fun release() {
        segments.clear()
    }
}
