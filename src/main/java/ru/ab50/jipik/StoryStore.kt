/*
 * Keeps narration stories in app-private storage: a JSON manifest written through AtomicFile,
 * audio files named by their SHA-256 hex digest, and per-device flags in shared preferences.
 * importPack is the only writer of the manifest and audio store. It unpacks a zip from a content
 * Uri into a throwaway cache directory and verifies every entry. It then copies the audio in,
 * writes the manifest, records the pack and optionally prunes audio. load and hasPack read the
 * manifest back through the same parse checks, and all three methods share the instance lock.
 */
package ru.ab50.jipik

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

class StoryStore(private val context: Context) {
    private val root = File(context.filesDir, "narration").apply { mkdirs() }
    private val objects = File(root, "audio").apply { mkdirs() }
    private val manifest = AtomicFile(File(root, "manifest.json"))
    private val prefs = context.getSharedPreferences("device-history", Context.MODE_PRIVATE)
    /**
     * Generated once and stored with a synchronous commit, and check throws if that write fails,
     * so the id never changes once it has been returned.
     */
    val installationId: String = prefs.getString("installation", null)
        ?: run {
            val value = UUID.randomUUID().toString()
            check(prefs.edit().putString("installation", value).commit())
            value
        }

    /**
     * Each setter commits synchronously and throws IllegalStateException when the preference write
     * fails.
     */
    var repeats: Boolean
        get() = prefs.getBoolean("repeats", false)
        set(value) = check(prefs.edit().putBoolean("repeats", value).commit())
    var stopped: Boolean
        get() = prefs.getBoolean("stopped", false)
        set(value) = check(prefs.edit().putBoolean("stopped", value).commit())
    fun heard(id: String) = prefs.getStringSet("heard", emptySet())!!.contains(id)
    /**
     * Copies the stored set before adding, because the set returned by getStringSet must not be
     * modified in place. Adding an id that is already present leaves the set unchanged.
     */
    fun complete(id: String) = check(prefs.edit().putStringSet(
        "heard", prefs.getStringSet("heard", emptySet())!!.toMutableSet().also { it.add(id) }).commit())

    /**
     * Path depends only on the hash, so stories with identical audio share one file.
     */
    fun audio(story: Story) = File(objects, story.hash)

    @Synchronized
    fun load(): List<Story> = try {
        // Only a missing manifest counts as empty. Malformed JSON or failed checks in parse
        // propagate as exceptions.
        parse(manifest.readFully())
    } catch (_: FileNotFoundException) {
        emptyList()
    }

    @Synchronized
    fun hasPack(hash: String): Boolean {
        // The history is the id-to-hash map that importPack stored for this pack hash, and none
        // stored means false. The result is true only when every recorded id is in the current
        // manifest with the same hash, so a story later dropped by the distance filter makes it
        // false.
        val expected = JSONObject(prefs.getString("pack-$hash", null) ?: return false)
        val current = load().associate { it.id to it.hash }
        return expected.keys().asSequence().all { current[it] == expected.getString(it) }
    }

    @Synchronized
    fun importPack(
        uri: Uri,
        merge: Boolean = false,
        keepAround: PositionFix? = null,
        protectedId: String? = null,
        packHash: String? = null
    ): List<Story> {
        // Unique directory per call, removed in the finally block whatever the outcome.
        val staging = File(context.cacheDir, "pack-${UUID.randomUUID()}").apply { mkdirs() }
        try {
            val names = mutableSetOf<String>()
            var total = 0L
            context.contentResolver.openInputStream(uri)?.use { input ->
                ZipInputStream(input.buffered()).use { zip ->
                    generateSequence { zip.nextEntry }.forEach { entry ->
                        require(!entry.isDirectory && names.add(entry.name)) {
                            "Повтор или каталог в пакете"
                        }
                        // 2001 allows the manifest plus 2000 audio files, which matches the story
                        // limit in parse.
                        require(names.size <= 2001) {
                            "Слишком много файлов"
                        }
                        // Only these exact names are accepted, so no entry can contain path
                        // segments that would place its file outside staging.
                        require(
                            entry.name == "manifest.json" ||
                                Regex("audio/[0-9a-f]{64}").matches(entry.name)
                        ) {
                            "Недопустимое имя файла"
                        }
                        val output = File(staging, entry.name).apply { parentFile!!.mkdirs() }
                        // Limits are 1 MiB for the manifest and 256 MiB per audio file. They are
                        // enforced on bytes actually decompressed during the copy, not on sizes
                        // declared in the zip headers.
                        val maximum = if (entry.name == "manifest.json") 1_048_576L else 268_435_456L
                        var entryBytes = 0L
                        output.outputStream().use { target ->
                            val buffer = ByteArray(1 shl 16)
                            while (true) {
                                val read = zip.read(buffer)
                                if (read < 0) break
                                entryBytes += read
                                total += read
                                require(
                                    entryBytes <= maximum && total <= 1_073_741_824L && names.size <= 2001
                                ) {
                                    "Пакет превышает допустимый размер"
                                }
                                target.write(buffer, 0, read)
                            }
                        }
                        zip.closeEntry()
                    }
                }
            } ?: throw IllegalArgumentException("Не удалось открыть пакет")

            // Throws FileNotFoundException if the pack had no manifest entry.
            val imported = parse(File(staging, "manifest.json").readBytes())
            imported.forEach { story ->
                val file = File(staging, "audio/${story.hash}")
                // Every audio file is checked for existence, length and hash before anything in
                // the store changes, so a bad pack leaves the stored audio and manifest untouched.
                require(file.isFile && file.length() == story.bytes && sha256(file) == story.hash) {
                    "Повреждено аудио: ${story.title}"
                }
            }
            imported.distinctBy { it.hash }.forEach { story ->
                val target = audio(story)
                // An already stored file with a matching length and hash is reused. A file that
                // does not match is replaced.
                if (target.exists() && target.length() == story.bytes && sha256(target) == story.hash) return@forEach
                // AtomicFile keeps the old file until finishWrite, so an interrupted copy never
                // leaves a partial file under a valid hash name.
                val atomic = AtomicFile(target)
                val output = atomic.startWrite()
                try {
                    File(staging, "audio/${story.hash}").inputStream().use { it.copyTo(output) }
                    atomic.finishWrite(output)
                } catch (error: Exception) {
                    atomic.failWrite(output)
                    throw error
                }
            }
            // In the map sum the right-hand side wins, so an imported story replaces a stored
            // story with the same id.
            val stories = if (merge)
                (load().associateBy { it.id } + imported.associateBy { it.id }).values.toList()
            else
                imported
            val kept = stories.filter { story ->
                val place = story.place
                // A story is kept if there is no centre, it has no place, or it is the protected
                // id. Otherwise it must lie within 60 km plus its radius. For example, with a
                // radius of 500 m, a distance of 60,400 m is kept and 60,600 m is dropped.
                keepAround == null || place == null || story.id == protectedId ||
                    GeoNarration.distanceMeters(
                        keepAround.latitude, keepAround.longitude,
                        place.latitude, place.longitude
                    ) <= 60000 + place.radiusMeters
            }
            require(kept.isNotEmpty()) { "В пакете нет рассказов для этой области" }
            // The 1 GiB total counts each distinct hash once, because identical audio is stored
            // only once.
            require(kept.size <= 2000 && kept.distinctBy { it.hash }.sumOf { it.bytes } <= 1_073_741_824L) {
                "Запас рассказов достиг предела"
            }
            // Written in the same field layout that parse reads, and place is omitted when null.
            val stored = JSONArray()
            kept.forEach { story ->
                stored.put(JSONObject()
                    .put("story_id", story.id)
                    .put("title", story.title)
                    .put("text", story.text)
                    .put("source", story.source)
                    .put("audio_sha256", story.hash)
                    .put("audio_bytes", story.bytes)
                    .apply {
                        story.place?.let {
                            put("place", JSONObject()
                                .put("latitude", it.latitude)
                                .put("longitude", it.longitude)
                                .put("radius_meters", it.radiusMeters))
                        }
                    })
            }
            // The size check keeps the written manifest within the limit parse enforces on load.
            val manifestBytes = JSONObject()
                .put("schema_version", 1)
                .put("stories", stored)
                .toString().toByteArray().also { require(it.size <= 1_048_576) }
            val output = manifest.startWrite()
            try {
                output.write(manifestBytes)
                manifest.finishWrite(output)
            } catch (error: Exception) {
                manifest.failWrite(output)
                throw error
            }
            packHash?.let { require(Regex("[0-9a-f]{64}").matches(it)) }
            packHash?.let {
                val history = JSONObject()
                // Records every imported story, including ones filtered out above.
                imported.forEach { history.put(it.id, it.hash) }
                check(prefs.edit().putString("pack-$it", history.toString()).commit())
            }
            // Pruning happens only when a centre was given. Any hash-named file outside the kept
            // set is deleted, including audio from earlier packs.
            if (keepAround != null) {
                // Drop stored audio that no kept story refers to any more
                val keep = kept.map(Story::hash).toSet()
                (objects.listFiles() ?: emptyArray()).forEach { file ->
                    if (file.isFile && file.name.matches(Regex("[0-9a-f]{64}")) && file.name !in keep) {
                        file.delete()
                    }
                }
            }
            return kept
        } finally {
            staging.deleteRecursively()
        }
    }

    private fun parse(raw: ByteArray): List<Story> {
        // The same limits apply to pack manifests and to the stored manifest.
        require(raw.size <= 1_048_576) { "Слишком большой manifest" }
        val outer = JSONObject(String(raw))
        require(outer.getInt("schema_version") == 1) { "Неизвестная версия пакета" }
        val array = outer.getJSONArray("stories")
        // An empty story list is rejected, so a stored manifest always has 1 to 2000 stories.
        require(array.length() in 1..2000) { "Пустой или слишком большой пакет" }
        val identifiers = mutableSetOf<String>()
        return (0 until array.length()).map {
            val value = array.getJSONObject(it)
            val placeValue = if (value.has("place")) value.getJSONObject("place") else null
            Story(
                value.getString("story_id"),
                value.getString("title"),
                value.getString("text"),
                value.getString("audio_sha256"),
                value.getLong("audio_bytes"),
                value.getString("source"),
                placeValue?.let {
                    StoryPlace(
                        it.getDouble("latitude"),
                        it.getDouble("longitude"),
                        it.getDouble("radius_meters")
                    )
                }
            ).also { story ->
                require(story.id.isNotBlank() && identifiers.add(story.id) && story.title.isNotBlank())
                // The size range matches the 256 MiB per-file limit in importPack.
                require(story.hash.matches(Regex("[0-9a-f]{64}")) && story.bytes in 1..268_435_456)
            }
        }
    }

    companion object {
        /**
         * Streams the file in 64 KiB chunks, so memory use does not grow with file size.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(1 shl 16)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Gives 64 lowercase hex characters, the same form that the hash checks and file names
            // expect.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
