// Stand-in for the on-device speech engine: a plain replacement so that the app's code runs; not the real engine.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.util.concurrent.ConcurrentLinkedQueue

class OfflineStream : AutoCloseable {
    internal var audio = FloatArray(0)
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        audio += samples
    }

    override fun close() {}
}

class OfflineRecognizerResult(val text: String)

class OfflineRecognizer(assetManager: AssetManager, config: OfflineRecognizerConfig) {
    fun createStream() = OfflineStream()

    /** Audio above the silence level takes the next queued phrase; silence or an empty queue gives "". */
    fun decode(stream: OfflineStream) {
        stream.text = if (isLoud(stream.audio)) phrases.poll() ?: "" else ""
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}

    companion object {
        /** Phrases that a run or a test queues before it speaks. */
        val phrases = ConcurrentLinkedQueue<String>()
    }
}
