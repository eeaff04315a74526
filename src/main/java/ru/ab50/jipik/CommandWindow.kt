/*
 * Keeps the latest capacity samples in a ring buffer. Once stride new samples have arrived, it
 * returns them oldest first; otherwise it returns null.
 */
package ru.ab50.jipik

class CommandWindow(private val capacity: Int = 48_000, private val stride: Int = 16_000) {
    private val data = FloatArray(capacity); private var cursor = 0; private var size = 0; private var elapsed = 0
    init { require(capacity > 0 && stride in 1..capacity) }
    fun reset() { cursor = 0; size = 0; elapsed = 0 }
    /**
     * The remainder carries over: with the default stride of 16000, calls of 10000 samples emit on
     * every second call.
     */
    fun accept(samples: FloatArray): FloatArray? { for (sample in samples) { data[cursor] = sample; cursor = (cursor + 1) % capacity; size = minOf(size + 1, capacity) }; elapsed += samples.size; if (elapsed < stride) return null; elapsed %= stride; return FloatArray(size) { data[(cursor - size + capacity + it) % capacity] } }
}
