/*
 * Shows the session's state in a scrolling column of plain views and forwards taps and the file
 * picker's result to the session. onCreate attaches the process-wide session, builds the views
 * once, registers the write observer, draws once and asks for microphone and location permissions.
 * redraw rebuilds every text, check mark and story button from the session, so the views hold no
 * state of their own. onStart and onStop tell the session whether the screen is in front, and
 * onDestroy disposes the observer.
 */
package ru.ab50.jipik

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot

/**
 * The screen: plain views built in code that show the session's Compose state and call the
 * session. A write to that state posts one redraw to the main thread.
 */
class MainActivity : Activity() {
    private lateinit var session: GuideSession
    private val main = Handler(Looper.getMainLooper())
    private var observer: ObserverHandle? = null
    /**
     * Set by the write that posts a redraw and cleared when redraw runs, so a burst of writes
     * queues only one redraw on the main handler.
     */
    private var redrawPosted = false
    /**
     * The views are lazy because a View needs the Activity as its context; the first access is the
     * list built in onCreate.
     */
    private val column by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val info by lazy { TextView(this) }
    private val story by lazy { TextView(this) }
    /**
     * A tap decides from guidanceActive at that moment, not from the label, which redraw sets from
     * the same flag.
     */
    private val guidance by lazy { button("Включить Джипика") { if (session.guidanceActive) session.stopGuidance() else session.startGuidance() } }
    /**
     * The click passes the box's new state to the session; the next redraw sets isChecked back
     * from the session, so the box shows what the session holds.
     */
    private val gps by lazy { check("GPS") { session.enableGps(it) } }
    private val repeats by lazy { check("Повторять прослушанные") { session.allowRepeats(it) } }
    private val diagnostics by lazy { check("Диагностика речи") { session.enableDiagnostics(it) } }
    private val storyList by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val diagnosticList by lazy { TextView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One session for the process, so a new Activity (rotation) finds the same one.
        session = shared?.takeIf { it.first === application }?.second
            ?: GuideSession(application).also { shared = application to it }
        listOf(
            info, story, guidance, gps, repeats,
            button("Загрузить пакет") {
                startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"),
                    PICK_PACK,
                )
            },
            button("Проверить допуск") { session.connectServer() },
            button("Скачать с сервера") { session.downloadFromServer() },
            button("Следующий рассказ") { session.next() },
            button("Стоп") { session.stop() },
            button("Помолчи") { session.quiet() },
            button("Возобновить") { session.wake() },
            diagnostics,
            button("Заморозить") { session.freezeDiagnostics() },
            button("Очистить") { session.clearDiagnostics() },
            storyList, diagnosticList,
        ).forEach(column::addView)
        setContentView(ScrollView(this).apply { addView(column) })
        // The observer runs on whichever thread writes the state, which is why the redraw is
        // posted to the main handler. The handle is kept so onDestroy can dispose it.
        observer = Snapshot.registerGlobalWriteObserver {
            if (!redrawPosted) {
                redrawPosted = true
                main.post(::redraw)
            }
        }
        // Draws the first screen directly, since no state write may come for a while.
        redraw()
        // Request code 1 is not handled here; the outcome shows through the session's status
        // texts.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION), 1)
    }

    private fun button(label: String, action: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { action() } }

    private fun check(label: String, action: (Boolean) -> Unit) =
        CheckBox(this).apply { text = label; setOnClickListener { action(isChecked) } }

    private fun redraw() {
        redrawPosted = false
        // Lets the global write observer fire again on the next write.
        Snapshot.sendApplyNotifications()
        info.text = listOf(
            session.status,
            session.voiceStatus,
            "Распознано: ${session.lastRecognized}",
            session.gpsStatus,
            session.cacheStatus,
            session.deviceStatus,
            "Код устройства: ${session.deviceCode}",
        ).joinToString("\n")
        story.text = session.current?.let { "${it.title}\n${it.text}" } ?: ""
        guidance.text = if (session.guidanceActive) "Выключить Джипика" else "Включить Джипика"
        gps.isChecked = session.gpsEnabled
        repeats.isChecked = session.repeats
        diagnostics.isChecked = session.diagnosticsEnabled
        // The story buttons are recreated on each redraw; a check mark is prefixed to a title the
        // session reports as heard.
        storyList.removeAllViews()
        session.stories.forEach { item ->
            storyList.addView(button(if (session.heard(item)) "✓ ${item.title}" else item.title) { session.play(item) })
        }
        diagnosticList.visibility = if (session.diagnosticsEnabled) View.VISIBLE else View.GONE
        diagnosticList.text = session.speechDiagnostics.joinToString("\n\n")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the pack picker that carries a Uri reaches importPack; a
        // cancelled pick does nothing.
        if (requestCode == PICK_PACK && resultCode == RESULT_OK) data?.data?.let(session::importPack)
    }

    override fun onStart() {
        super.onStart()
        session.setForeground(true)
    }

    override fun onStop() {
        // The session is told before super.onStop, while the Activity is still fully in place.
        session.setForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        observer?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val PICK_PACK = 1
        /**
         * Kept in the companion so it outlives each Activity instance; it holds the session for as
         * long as the process lives.
         */
        private var shared: Pair<Application, GuideSession>? = null
    }
}
