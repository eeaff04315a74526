/*
 * Holds one speech recognition result with its decode time and a verdict string, which decision
 * derives by running the text through VoiceIntent.parse outside any dialogue.
 */
package ru.ab50.jipik

data class SpeechObservation(
    val text: String,
    val commandsOnly: Boolean,
    val decodeMs: Long,
    val decision: String
) {
    companion object {
        fun decision(text: String, commandsOnly: Boolean): String {
            if (text.isBlank()) return "Пустой результат распознавания"
            // Because dialogue is false, text without the leading address always parses to Ignore,
            // and speaking has no effect on the result.
            val intent = VoiceIntent.parse(
                text = text,
                dialogue = false,
                speaking = commandsOnly,
                stopped = false
            )
            return when {
                intent == VoiceIntent.Ignore ->
                    "Отброшено: нет точного обращения «Джипик» в начале"

                // In the commands-only window, an addressed Wake or Question is rejected; for
                // example, «Джипик, привет» parses to a Question and is rejected here.
                commandsOnly &&
                    intent != VoiceIntent.Stop &&
                    intent != VoiceIntent.Quiet ->
                    "Отброшено: короткое окно допускает только остановку или «помолчи»"

                intent == VoiceIntent.Stop -> "Принято: остановка"
                intent == VoiceIntent.Quiet -> "Принято: помолчи"
                intent == VoiceIntent.Wake -> "Принято: обращение"
                intent is VoiceIntent.Question -> "Принято как вопрос, не команда"
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
