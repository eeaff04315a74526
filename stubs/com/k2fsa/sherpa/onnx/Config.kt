// Stand-in for the on-device speech engine: a plain replacement so that the app's code runs; not the real engine.
package com.k2fsa.sherpa.onnx

/** Model paths are taken and not read. */
data class OfflineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

data class OfflineModelConfig(
    val transducer: OfflineTransducerModelConfig,
    val tokens: String,
    val numThreads: Int,
    val provider: String,
    val modelType: String,
)

data class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig)

/** Durations are in seconds. */
data class SileroVadModelConfig(
    val model: String,
    val minSilenceDuration: Float,
    val minSpeechDuration: Float,
    val maxSpeechDuration: Float,
)

data class VadModelConfig(val sileroVadModelConfig: SileroVadModelConfig)
