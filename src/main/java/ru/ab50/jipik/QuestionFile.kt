package ru.ab50.jipik

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the deferred question queue as one JSON array. It lives outside the "dialogue" folder,
 * whose .json files AudioReplies reads as replies.
 */
class QuestionFile(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "questions.json"))

    fun read(): List<DeferredQuestion> {
        val rows = try {
            JSONArray(file.openRead().bufferedReader().use { it.readText() })
        } catch (_: FileNotFoundException) {
            return emptyList()
        }
        return (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            DeferredQuestion(
                row.getString("id"), row.getString("text"), row.getString("context"),
                if (row.isNull("answer")) null else row.getString("answer"),
                if (row.isNull("failure")) null else row.getString("failure")
            )
        }
    }

    fun write(questions: List<DeferredQuestion>) {
        val bytes = JSONArray(questions.map {
            JSONObject()
                .put("id", it.id).put("text", it.text).put("context", it.context)
                .put("answer", it.answer ?: JSONObject.NULL).put("failure", it.failure ?: JSONObject.NULL)
        }).toString().toByteArray()
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (e: Exception) {
            // failWrite discards the partial file and keeps the previous queue.
            file.failWrite(output)
            throw e
        }
    }
}
