/*
 * Sorts a recognized phrase into ignore, wake, stop, quiet or question, depending on a leading
 * «джипик» matched case-insensitively. Only the text after the address picks the command, and any
 * other remainder becomes an addressed Question.
 */
package ru.ab50.jipik

sealed interface VoiceIntent {
    data object Ignore : VoiceIntent
    data object Wake : VoiceIntent
    data object Stop : VoiceIntent
    data object Quiet : VoiceIntent
    data class Question(val text: String, val addressed: Boolean) : VoiceIntent

    companion object {
        /**
         * The name must begin the trimmed text and be followed by spaces, punctuation or a dash,
         * or end the string, so «джипики» does not match.
         */
        private val address = Regex(
            "^джипик(?:[\\s,.:!?—-]+|$)",
            RegexOption.IGNORE_CASE
        )

        fun parse(
            text: String,
            dialogue: Boolean,
            speaking: Boolean,
            stopped: Boolean
        ): VoiceIntent {
            val trimmed = text.trim()
            // Without the address, only a dialogue follow-up counts, and not while audio plays or
            // after a stop: then it is an unaddressed Question.
            val match = address.find(trimmed) ?: return if (dialogue && !speaking && !stopped) {
                VoiceIntent.Question(text = trimmed, addressed = false)
            } else VoiceIntent.Ignore
            // The remainder is normalized only for matching. For example, «Джипик, Стоп!» gives
            // the body «стоп» and so Stop, while a Question keeps the original case and
            // punctuation.
            val body = trimmed.substring(match.range.last + 1)
                .trim()
                .lowercase()
                .trim(' ', ',', '.', '!', '?', ':', ';')
            return when (body) {
                "", "давай поговорим" -> VoiceIntent.Wake
                "стоп", "стой", "подожди" -> VoiceIntent.Stop
                "помолчи" -> VoiceIntent.Quiet
                else -> VoiceIntent.Question(
                    text = trimmed.substring(match.range.last + 1).trim(),
                    addressed = true
                )
            }
        }
    }
}
