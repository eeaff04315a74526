/*
 * Coordinates an offline audio guide: GPS fixes pick nearby stories, recognized speech becomes
 * voice intents, and a background loop fetches and plays server answers to queued questions. Fixes
 * go through GeoNarration to choose a story, and through PrefetchGate to decide when to download
 * nearby packs. Spoken questions are stored in DeferredQuestions, and a five-second delivery loop
 * syncs answers, fetches replies and hands the next ready answer to playReply. All audio shares
 * one MediaPlayer slot guarded by audio focus, the pendingPlayback flag and a generation counter,
 * and releaseAudio is the single reset point. Public state is Compose state for the UI, and
 * blocking work is moved to Dispatchers.IO.
 */
package ru.ab50.jipik

import android.app.Application
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class GuideSession(private val app: Application) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, such as the delivery
     * loop. Main.immediate runs a launch body at once when the caller is already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val questions = DeferredQuestions(QuestionFile(app))
    private val replies = AudioReplies(app)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private var deliveryJob: Job? = null
    /**
     * Set once the wake word is heard. It changes how VoiceIntent.parse reads later phrases and
     * keeps GPS from starting stories during a conversation.
     */
    private var dialogueActive = false

    var guidanceActive by mutableStateOf(false)
        private set

    /**
     * LocalSpeech gets a reader of the volatile playing copy, a handler for recognized text, a
     * diagnostics observer and a status sink.
     */
    private val speech = LocalSpeech(
        app,
        { capturePlaying },
        { text, duringPlayback ->
            if (guidanceActive) {
                // A phrase caught while audio was playing is parsed as playback speech even if the
                // playing flag has already changed.
                val intent = VoiceIntent.parse(text, dialogueActive, playing || duringPlayback, stopped)
                if (intent != VoiceIntent.Ignore) {
                    // Only phrases that mean something replace the last shown recognition, so
                    // noise does not overwrite it.
                    lastRecognized = text
                }
                when (intent) {
                    VoiceIntent.Ignore -> Unit
                    VoiceIntent.Stop -> {
                        dialogueActive = false
                        stop()
                    }
                    VoiceIntent.Quiet -> {
                        dialogueActive = false
                        quiet()
                    }
                    VoiceIntent.Wake -> {
                        // quiet cancels any reply and releases audio before wake clears the stored
                        // stopped flag, so the dialogue starts silent and unblocked.
                        quiet()
                        wake()
                        dialogueActive = true
                        status = "Готов к разговору. Скажи «Джипик» и вопрос"
                    }
                    is VoiceIntent.Question -> {
                        // An unaddressed question can still arrive here, for example while a
                        // dialogue is already active. It is queued without resetting audio.
                        if (intent.addressed) {
                            quiet()
                            wake()
                            dialogueActive = true
                        }
                        // Each question gets a fresh UUID and the current reply history. Any
                        // exception thrown by enqueue counts as not saved.
                        val saved = runCatching {
                            questions.enqueue(UUID.randomUUID().toString(), intent.text, replies.history())
                        }.isSuccess
                        if (saved) {
                            status = "Вопрос сохранён. Готовлю ответ при доступной связи"
                            // Both cues go through playStatusCue, which stays silent if something
                            // is already playing. The on-screen status is still set by the line
                            // above.
                            if (!connectivity.getNetworkCapabilities(connectivity.activeNetwork).offline()) {
                                playStatusCue(R.raw.question_accepted, "Вопрос принят. Ожидаю ответ сервера")
                            } else {
                                waitForInternet()
                            }
                        } else {
                            status = "Не удалось сохранить вопрос"
                        }
                    }
                }
            }
        },
        ::observeSpeech,
        { voiceStatus = it },
    )
    private val store = StoryStore(app)
    private val geography = GeoNarration()
    private val prefetch = PrefetchGate()
    private val gps = GpsSource(
        app,
        { fix ->
            val now = SystemClock.elapsedRealtime()
            gpsStatus = if (fix.usable(now)) {
                "GPS: точность ${fix.accuracyMeters.toInt()} м"
            } else {
                "Ожидаю точную позицию GPS"
            }
            // The boolean bundles every reason to hold back a story. Because && binds tighter than
            // ||, the first part means backgrounded with no guidance. The others are dialogue, GPS
            // off, stopped, busy, or a player that exists or is pending.
            val localStory = geography.select(stories, fix, now, !foreground && !guidanceActive || dialogueActive || !gpsEnabled || stopped || busy || player != null || pendingPlayback, repeats, ::heard)
            // play checks busy and stopped again, so a selection made here can still be dropped.
            if (localStory != null) play(localStory)
            val online = connectivity.getNetworkCapabilities(connectivity.activeNetwork).offline().not()
            // Short-circuiting means prefetch.begin is only asked when guidance, GPS and server
            // approval are all on. It receives busy so the gate can see an operation already
            // running.
            if (guidanceActive && gpsEnabled && serverApproved && prefetch.begin(fix, now, online, busy)) {
                // busy blocks imports, downloads, server connects and new stories until the fetch
                // finishes.
                busy = true
                cacheStatus = "Проверяю запас рассказов вокруг…"
                // The current story id is read at launch time, before the coroutine switches to
                // IO.
                val protected = current?.id
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { fetchNearbyStories(app, fix, protected) } }
                        .onSuccess { (list, added) ->
                            stories = list
                            // The gate learns of completion only on success, so a failed fetch
                            // leaves prefetch.completed uncalled.
                            prefetch.completed(fix)
                            cacheStatus = if (added > 0) {
                                "Рассказы из области 30 км сохранены"
                            } else {
                                "В этой области новых пакетов пока нет"
                            }
                        }
                        .onFailure { cacheStatus = "Запас не обновлён. Сохранённые рассказы доступны" }
                    // runCatching swallows every failure, so this line always runs and busy cannot
                    // stay stuck.
                    busy = false
                }
            }
        },
        { gpsStatus = it },
    )
    var deviceCode by mutableStateOf("")
        private set
    var deviceStatus by mutableStateOf("Устройство ещё не зарегистрировано")
        private set
    var serverApproved by mutableStateOf(false)
        private set
    private val audioManager = app.getSystemService(AudioManager::class.java)
    var stories by mutableStateOf(listOf<Story>())
        private set
    var status by mutableStateOf("Ожидаю пакет рассказов")
        private set
    var current by mutableStateOf<Story?>(null)
        private set
    private var playingState by mutableStateOf(false)
    var voiceStatus by mutableStateOf("Микрофон выключен")
        private set
    var lastRecognized by mutableStateOf("")
        private set
    var diagnosticsEnabled by mutableStateOf(false)
        private set
    var diagnosticsFrozen by mutableStateOf(false)
        private set
    var speechDiagnostics by mutableStateOf(listOf<String>())
        private set
    private var diagnosticSequence = 0
    var cacheStatus by mutableStateOf("Запас окружения ещё не проверен")
        private set
    var gpsStatus by mutableStateOf("GPS выключен")
        private set
    var gpsEnabled by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    /**
     * repeats and stopped start from the values in store, and their setters write both places.
     */
    var repeats by mutableStateOf(store.repeats)
        private set
    var stopped by mutableStateOf(store.stopped)
        private set
    var historyVersion by mutableStateOf(0)
        private set
    val installationId = store.installationId
    /**
     * UI callers read Compose state. setPlaying keeps the volatile copy used by the speech engine
     * in step with it.
     */
    val playing get() = playingState
    private fun setPlaying(value: Boolean) {
        capturePlaying = value
        playingState = value
    }
    // Reading historyVersion makes Compose callers refresh once a story is completed.
    fun heard(story: Story) = historyVersion.let { store.heard(story.id) }
    /**
     * Set only while fetchReply runs, so quiet can cancel a question whose answer is still being
     * generated.
     */
    private var processingQuestionId: String? = null
    private var activeReplyId: String? = null
    private var foreground = false
    /**
     * Records whether a transient focus loss interrupted a player that should restart on regain.
     */
    private var resumeAfterFocus = false

    // Plain copy of the playing flag for the speech engine, outside Compose state.
    @Volatile private var capturePlaying = false
    private var player: MediaPlayer? = null
    // Bumped on every release so callbacks of an older player are ignored.
    private var generation = 0
    /**
     * True once the current player is ready. Focus regain calls start only when it is set.
     */
    private var prepared = false
    /**
     * True while audio is checked on IO before any player exists. Every entry point treats it as
     * an occupied audio slot.
     */
    private var pendingPlayback = false
    private val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    private var hasFocus = false
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener { change ->
            when (change) {
                // Permanent loss ends playback completely, including the current story and reply.
                AudioManager.AUDIOFOCUS_LOSS -> releaseAudio()
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                -> {
                    hasFocus = false
                    // Example: a phone call interrupts a story, which pauses it and sets this flag
                    // to true. When focus returns, the GAIN branch restarts the same player.
                    resumeAfterFocus = player != null && !stopped
                    // pause is only valid on a prepared player, so an unprepared one is left
                    // alone. Its prepared listener will not start it while hasFocus is false.
                    player?.takeIf { prepared && it.isPlaying }?.pause()
                    setPlaying(false)
                    status = "Рассказ приостановлен другим звуком"
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    hasFocus = true
                    // Resuming also needs prepared. A player that finishes preparing during the
                    // loss is started here, because its listener skipped the start.
                    if (resumeAfterFocus && prepared && !stopped) {
                        player?.start()
                        setPlaying(player != null)
                        status = "Продолжаю рассказ"
                    }
                    resumeAfterFocus = false
                }
            }
        }.build()

    private fun releaseAudio() {
        // The interrupted or finished story's id goes to geography.suppress before current is
        // cleared.
        current?.id?.let(geography::suppress)
        current = null
        activeReplyId = null
        // Every coroutine and player callback captures generation. Bumping it here makes all of
        // them stale, so late callbacks from a released player do nothing.
        generation++
        resumeAfterFocus = false
        hasFocus = false
        prepared = false
        pendingPlayback = false
        player?.release()
        player = null
        setPlaying(false)
        // Focus is abandoned on every release, even when it was never granted.
        audioManager.abandonAudioFocusRequest(focus)
        status = "Жду следующего обращения"
    }

    fun startGuidance() {
        // guidanceActive is set first so enableGps sees it and starts GPS even when the app is in
        // the background.
        guidanceActive = true
        enableGps(true)
        speech.start()
        if (!serverApproved) connectServer()
        // Repeated calls keep the single running loop instead of starting another.
        if (deliveryJob?.isActive == true) return
        deliveryJob = scope.launch {
            // The flag is checked once per pass, so after stopGuidance the loop ends within one
            // five-second delay.
            while (guidanceActive) {
                if (!connectivity.getNetworkCapabilities(connectivity.activeNetwork).offline()) {
                    // Sync failures are ignored, and the loop goes on to request a question.
                    runCatching { withContext(Dispatchers.IO) { syncAnswers(app) } }
                    questions.request(true)?.let { question ->
                        processingQuestionId = question.id
                        val result = runCatching { withContext(Dispatchers.IO) { fetchReply(app, question) } }
                        processingQuestionId = null
                        result.onSuccess { answer ->
                            if (answer == null) questions.failed(question.id)
                            else runCatching {
                                // If the question is still queued it is marked answered. If it is
                                // no longer listed, the reply is marked played so it is not
                                // delivered later.
                                if (question.id in questions.snapshot().map { it.id }) {
                                    questions.answered(question.id, answer.id)
                                } else replies.played(question.id)
                            }.onFailure {
                                questions.failed(question.id)
                                status = "Не удалось сохранить ответ"
                            }
                        }.onFailure {
                            // An unknown generation result also blocks the question with a reason
                            // code before the usual failure handling.
                            if (it is DialogueResultUnknown) {
                                runCatching { questions.blocked(question.id, "generation_result_unknown") }
                            }
                            questions.failed(question.id)
                            status = "Ответ пока недоступен: ${it.message ?: "ошибка связи"}"
                        }
                    }
                }
                // The busy flags are passed so nextAnswer can hold back while audio is occupied.
                // playReply checks them again anyway.
                if (guidanceActive) questions.nextAnswer(false, stopped, true, player != null || pendingPlayback || busy)?.let(::playReply)
                delay(5_000)
            }
        }
    }

    fun stopGuidance() {
        // Clearing guidanceActive first stops the delivery loop and makes later speech and
        // diagnostics events be ignored. releaseAudio runs last.
        guidanceActive = false
        dialogueActive = false
        enableDiagnostics(false)
        speech.stop()
        enableGps(false)
        releaseAudio()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        // GPS stops when the app is backgrounded with guidance off, or when GPS is disabled.
        // Otherwise it starts.
        if (!value && !guidanceActive || !gpsEnabled) gps.stop() else gps.start()
    }

    fun enableGps(value: Boolean) {
        gpsEnabled = value
        // GPS runs only when enabled and either the app is in the foreground or guidance is
        // active.
        if (value && (foreground || guidanceActive)) gps.start() else {
            gps.stop()
            gpsStatus = "GPS выключен"
        }
    }

    fun enableDiagnostics(value: Boolean) {
        diagnosticsEnabled = value
        // Any toggle unfreezes the list and clears it, so old entries never mix with a new
        // session.
        diagnosticsFrozen = false
        clearDiagnostics()
    }

    fun freezeDiagnostics() { diagnosticsFrozen = !diagnosticsFrozen }

    fun clearDiagnostics() {
        speechDiagnostics = emptyList()
        diagnosticSequence = 0
    }

    private fun observeSpeech(event: SpeechObservation) {
        // Events are dropped unless diagnostics are on, not frozen, and guidance is active.
        if (!diagnosticsEnabled || diagnosticsFrozen || !guidanceActive) return
        val source = if (event.commandsOnly) "короткое окно во время речи" else "полная фраза VAD"
        val text = event.text.ifBlank { "(пусто)" }.let {
            // Example: a 700-character phrase keeps its first 500 characters and gets a truncation
            // marker.
            if (it.length <= 500) it else "${it.take(500)}… [обрезано на экране]"
        }
        diagnosticSequence += 1
        // The newest entry goes first and only 12 are kept. The sequence number keeps rising until
        // clearDiagnostics resets it.
        speechDiagnostics = (listOf(
            "#$diagnosticSequence · $source · ${event.decodeMs} мс\n«$text»\n${event.decision}",
        ) + speechDiagnostics).take(12)
    }

    fun allowRepeats(value: Boolean) {
        // Written to store, from which the next session reads its initial value.
        store.repeats = value
        repeats = value
    }

    fun wake() {
        store.stopped = false
        stopped = false
        status = "Готов к рассказу"
    }

    fun stop() {
        releaseAudio()
        // stopped is stored as well, so the next session starts from it until wake clears it.
        store.stopped = true
        stopped = true
        status = "Остановлен до обращения"
    }

    fun quiet(keepQuestion: Boolean = false) {
        // Both the playing reply and the one being fetched are cancelled, and distinct avoids
        // handling one id twice. A story or a pack that only replaces playback passes
        // keepQuestion, so the question being fetched stays queued. Each id is wrapped separately,
        // so a failure does not stop the release.
        listOfNotNull(activeReplyId, processingQuestionId.takeUnless { keepQuestion }).distinct().forEach { id ->
            runCatching {
                questions.cancel(id)
                replies.played(id)
            }
        }
        releaseAudio()
    }

    private fun playReply(question: DeferredQuestion) {
        // The guards return silently, so the delivery loop simply tries again on its next pass.
        if (!guidanceActive || stopped || busy || player != null || pendingPlayback) return
        val reply = replies.load(question.id) ?: return
        // Releasing first gives a new generation. owner is captured after the bump, so this
        // reply's own callbacks stay valid.
        releaseAudio()
        pendingPlayback = true
        val owner = generation
        scope.launch {
            val verified = runCatching { withContext(Dispatchers.IO) { isReplyValid(app, reply) } }.getOrDefault(false)
            // If anything released audio while the check ran, this coroutine quits without
            // touching state.
            if (generation != owner) return@launch
            pendingPlayback = false
            if (!verified) {
                status = "Сохранённый ответ повреждён"
                return@launch
            }
            // pendingPlayback is already cleared, so a refused focus request just drops this reply
            // until a later pass.
            if (!guidanceActive || stopped || audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return@launch
            hasFocus = true
            // Set before preparation so quiet can cancel this reply even before it is heard.
            activeReplyId = question.id
            try {
                val mediaPlayer = MediaPlayer()
                // player is assigned before setup, so if setDataSource throws, releaseAudio in the
                // catch still frees it.
                player = mediaPlayer
                mediaPlayer.apply {
                    setAudioAttributes(attributes)
                    setDataSource(replies.audio(reply.id).absolutePath)
                    setOnPreparedListener {
                        if (generation == owner) {
                            prepared = true
                            // If focus was lost during preparation, the player waits here and the
                            // focus-gain branch starts it.
                            if (!stopped && hasFocus) {
                                start()
                                setPlaying(true)
                                status = reply.text
                            }
                        }
                    }
                    setOnCompletionListener {
                        if (generation == owner) {
                            activeReplyId = null
                            // The three bookkeeping steps succeed or fail together for the status
                            // text. Audio is released either way.
                            val remembered = runCatching {
                                replies.remember(question.text, reply.text)
                                questions.completed(question.id)
                                replies.played(question.id)
                            }.isSuccess
                            releaseAudio()
                            status = if (remembered) "Для продолжения скажи «Джипик» и вопрос" else "Ответ прозвучал, но сохранение не завершено"
                        }
                    }
                    setOnErrorListener { _, _, _ ->
                        if (generation == owner) {
                            activeReplyId = null
                            releaseAudio()
                            status = "Не удалось воспроизвести ответ"
                        }
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener.
                        true
                    }
                    prepareAsync()
                }
            } catch (e: Exception) {
                activeReplyId = null
                releaseAudio()
                status = "Не удалось открыть ответ"
            }
        }
    }

    private fun waitForInternet() = playStatusCue(
        R.raw.wait_internet,
        "Дождёмся интернета — тогда отвечу",
    )

    /**
     * Status cues use MediaPlayer.create, which returns a prepared player or null. Nothing waits
     * for preparation, and no generation bump happens before owner is captured.
     */
    private fun playStatusCue(resource: Int, textForScreen: String) {
        if (!guidanceActive || stopped || player != null || pendingPlayback) return
        if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return
        hasFocus = true
        val owner = generation
        try {
            player = MediaPlayer.create(app, resource)?.apply {
                setOnCompletionListener {
                    if (generation == owner) {
                        releaseAudio()
                        status = textForScreen
                    }
                }
                setOnErrorListener { _, _, _ ->
                    if (generation == owner) releaseAudio()
                    true
                }
                // A player from create is already prepared, so a focus regain may resume it.
                prepared = true
                start()
                setPlaying(true)
            }
            // A null player means the resource could not be opened. Focus is still given back.
            if (player == null) releaseAudio()
            // The text is shown right away and set again on completion, because releaseAudio
            // overwrites status.
            status = textForScreen
        } catch (e: Exception) {
            releaseAudio()
            status = textForScreen
        }
    }

    fun importPack(uri: Uri) {
        // An import while any busy operation runs is ignored. quiet then clears playback before
        // the story list is replaced.
        if (busy) return
        quiet(keepQuestion = true)
        busy = true
        status = "Проверяю и сохраняю аудио…"
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { readStoryPack(app, uri) } }
                .onSuccess { stories = it; status = "Сохранено рассказов: ${it.size}. Сеть для прослушивания не нужна" }
                .onFailure { status = "Пакет не принят: ${it.message ?: "ошибка чтения"}. Прежний запас сохранён" }
            busy = false
        }
    }

    fun connectServer() {
        if (busy) return
        busy = true
        deviceStatus = "Подключаюсь к серверу…"
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { registerDevice(app) } }
                .onSuccess {
                    deviceCode = it.code
                    // Only the exact state "approved" enables prefetch. Every other state, and any
                    // failure, leaves serverApproved false.
                    serverApproved = it.state == "approved"
                    deviceStatus = when (it.state) {
                        "approved" -> "Устройство одобрено. Сервер доступен"
                        "pending" -> "Передайте код администратору и после одобрения нажмите «Проверить допуск»"
                        "rejected" -> "Запрос устройства отклонён"
                        "revoked" -> "Доступ устройства отозван"
                        else -> "Неизвестный статус устройства"
                    }
                }
                .onFailure {
                    serverApproved = false
                    deviceStatus = "Не удалось подключиться: ${it.message ?: "ошибка связи"}"
                }
            // Reset after either branch, because runCatching catches every exception from
            // registration.
            busy = false
        }
    }

    fun downloadFromServer() {
        if (busy) return
        quiet(keepQuestion = true)
        busy = true
        status = "Загружаю и проверяю готовую озвучку…"
        scope.launch {
            // Like importPack, only a successful download replaces stories.
            runCatching { withContext(Dispatchers.IO) { downloadStoryPack(app) } }
                .onSuccess { stories = it; status = "Пакет сохранён. Можно слушать без LTE" }
                .onFailure { status = "Загрузка не завершена: ${it.message ?: "ошибка связи"}. Прежний запас сохранён" }
            busy = false
        }
    }

    fun next() {
        if (stopped) status = "Сначала возобновите общение"
        else stories.firstOrNull { repeats || !heard(it) }?.let(::play) ?: run {
            status = "Все загруженные рассказы уже прослушаны"
        }
    }

    fun play(story: Story) {
        if (busy || stopped) return
        // quiet clears current through releaseAudio, so current is set afterwards. expected is
        // captured after that bump.
        quiet(keepQuestion = true)
        current = story
        pendingPlayback = true
        val expected = generation
        status = "Проверяю аудио…"
        scope.launch {
            val verified = runCatching { withContext(Dispatchers.IO) { checkStoryAudio(app, story) } }.getOrDefault(false)
            // A newer play, quiet or stop during the check changes generation, and this launch
            // then exits without touching state.
            if (generation != expected) return@launch
            pendingPlayback = false
            if (!verified) {
                status = "Аудио повреждено. Загрузите пакет повторно"
                return@launch
            }
            // Unlike replies, a refused focus request is reported on screen.
            if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                status = "Звук занят. Рассказ не запущен"
                return@launch
            }
            hasFocus = true
            try {
                val mediaPlayer = MediaPlayer()
                // player is assigned before setup, so if setDataSource throws, releaseAudio in the
                // catch still frees it.
                player = mediaPlayer
                mediaPlayer.apply {
                    setAudioAttributes(attributes)
                    setDataSource(store.audio(story).absolutePath)
                    setOnPreparedListener {
                        if (generation == expected) {
                            prepared = true
                            if (!stopped && hasFocus) {
                                start()
                                setPlaying(true)
                                status = story.title
                            }
                        }
                    }
                    setOnCompletionListener {
                        if (generation == expected) {
                            // historyVersion is bumped even if saving fails, so heard readers
                            // refresh either way.
                            val saved = runCatching { store.complete(story.id) }.isSuccess
                            historyVersion += 1
                            releaseAudio()
                            status = if (saved) "Рассказ прослушан" else "Прослушано, но не удалось сохранить историю"
                        }
                    }
                    setOnErrorListener { _, _, _ ->
                        if (generation == expected) {
                            releaseAudio()
                            status = "Не удалось воспроизвести аудио"
                        }
                        true
                    }
                    prepareAsync()
                }
            } catch (e: Exception) {
                releaseAudio()
                status = "Не удалось открыть аудио"
            }
        }
    }

    init {
        // Runs after all the property initializers above. It loads the saved pack on IO and
        // reports an empty result as waiting for a pack.
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadStoredStories(app) } }
                .onSuccess {
                    stories = it
                    status = if (it.isEmpty()) "Ожидаю пакет рассказов" else "Рассказы доступны без сети"
                }
                .onFailure { status = "Не удалось прочитать сохранённый пакет" }
        }
    }

    companion object {
        /**
         * Null capabilities, as when there is no active network, count as offline. So does a
         * network the system has not validated.
         */
        private fun android.net.NetworkCapabilities?.offline() =
            this == null || !hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
