/*
 * Tests and the example drive the keyboard only through SparkHost, and open must come first: it
 * builds the field and, on its first call, the keyboard view that every getter reads. Each key
 * tap, button click and pill or strip tap ends in reportSelection, which drains the main looper
 * and reports any caret change to onUpdateSelection. The keyboard thus sees the field as it would
 * after a real edit. Labels are read by flattening the TextViews under a view group in layout
 * order.
 */
package com.calvetra.app.keyboard

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.calvetra.app.R
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Does the input framework's part for SparkIme, as Android does when a field takes focus: creates
 * the service, starts input on the field, shows the input view in the keyboard's window, calls
 * onStartInputView, and reports every cursor move through onUpdateSelection.
 */
class SparkHost {
    val ime: SparkIme = Robolectric.buildService(SparkIme::class.java).create().get()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The framework-facing interface, through which startInput is called as the system would call
     * it.
     */
    private val input = ime.onCreateInputMethodInterface() as InputMethod

    init {
        // The system hands the keyboard's window its token (InputMethod.attachToken); Robolectric
        // has no window manager to attach the service's window context, so only the token is set.
        ime.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java)
            .apply { isAccessible = true }.invoke(ime.window, Binder())
    }

    lateinit var field: EditText
    lateinit var keyboard: View
    /**
     * The last selection reported to the keyboard; reportSelection passes it as the old selection
     * to onUpdateSelection.
     */
    private var selStart = 0
    private var selEnd = 0

    /** Starts input on a new field holding [text]; [connect] lets a test stand between field and keyboard. */
    fun open(
        text: String = "",
        configure: EditText.() -> Unit = {},
        connect: (InputConnection) -> InputConnection = { it },
    ) {
        // The caret starts at the end of the text, and configure runs before the connection is
        // created, so its options and caret reach EditorInfo.
        field = EditText(activity).apply { setText(text); setSelection(text.length); configure() }
        activity.setContentView(field)
        field.requestFocus()
        val info = EditorInfo()
        // onCreateInputConnection fills info, and then startInput hands both to the service.
        val ic = connect(field.onCreateInputConnection(info))
        input.startInput(ic, info)
        // The input view is made once; later opens reuse the same keyboard view and window, so a
        // reopened field keeps the keyboard's current state.
        if (!::keyboard.isInitialized) {
            keyboard = ime.onCreateInputView()
            ime.setInputView(keyboard)
            ime.window.show()
        }
        ime.onStartInputView(info, false)
        // Recording the starting caret means the first reportSelection fires only on a real move.
        selStart = field.selectionStart
        selEnd = field.selectionEnd
        idle()
    }

    val text: String get() = this.field.text.toString()
    val status: String get() = keyboard.findViewById<TextView>(R.id.spark_status).text.toString()
    val strip: List<String> get() = labels(keyboard.findViewById(R.id.word_strip))
    val pills: List<String> get() = labels(keyboard.findViewById(R.id.spark_suggestions))
    val keys: List<String> get() = labels(keyboard.findViewById(R.id.keyboard_keys))

    /** Types [text] key by key: ⇧ before a capital, ?123 or ABC where a key isn't shown. */
    fun type(text: String) {
        for (ch in text) {
            val label = if (ch == ' ') "space" else ch.toString()
            // When ch has no key on the shown layer, one tap switches layers, ?123 from letters or
            // ABC from symbols; a character found on neither layer fails in tap.
            if (findKey(label) == null) tap(if ("?123" in keys) "?123" else "ABC")
            // Shift is tapped just before its letter because it holds for one letter only.
            if (ch.isUpperCase()) tap("⇧")
            tap(label)
        }
    }

    fun tap(label: String) {
        val key = findKey(label) ?: error("no key \"$label\" in $keys")
        press(key)
        release(key)
    }

    /**
     * The match ignores case, so "a" also finds the key labelled A while shift is on; the first
     * match in layout order wins.
     */
    fun findKey(label: String): View? =
        textViews(keyboard.findViewById(R.id.keyboard_keys)).firstOrNull { it.text.toString().equals(label, ignoreCase = true) }

    fun press(key: View) = touch(key, MotionEvent.ACTION_DOWN)

    fun release(key: View) = touch(key, MotionEvent.ACTION_UP)

    fun click(id: Int) {
        keyboard.findViewById<View>(id).performClick()
        reportSelection()
    }

    fun tapStrip(word: String) = clickLabel(keyboard.findViewById(R.id.word_strip), word)

    fun tapPill(index: Int) = clickLabel(keyboard.findViewById(R.id.spark_suggestions), pills[index])

    /** Waits for the keyboard's background work (dictionary, proxy calls) and the UI work it posts. */
    fun awaitWork() {
        // Reflection reads SparkIme's private executor; the empty task is queued behind work
        // already submitted, and idle then runs whatever that work posted to the main thread.
        val field = SparkIme::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (field.get(ime) as ExecutorService).submit {}.get()
        idle()
    }

    /** Tells the keyboard of a cursor move, as the input framework does after each edit. */
    fun reportSelection() {
        // The first idle lets posted UI work settle before the caret is read; the second runs what
        // the keyboard does in answer to the move.
        idle()
        val start = field.selectionStart
        val end = field.selectionEnd
        if (start != selStart || end != selEnd) {
            // -1 for both candidate positions means there is no composing region.
            ime.onUpdateSelection(selStart, selEnd, start, end, -1, -1)
            selStart = start
            selEnd = end
        }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun touch(key: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        // The point (1, 1) lies inside the key; making one event per call lets press and release
        // be split to test held keys.
        val event = MotionEvent.obtain(now, now, action, 1f, 1f, 0)
        key.dispatchTouchEvent(event)
        event.recycle()
        reportSelection()
    }

    private fun clickLabel(group: LinearLayout, label: String) {
        // An exact, case-sensitive match, unlike findKey; first throws when no label matches.
        textViews(group).first { it.text.toString() == label }.performClick()
        reportSelection()
    }

    private fun labels(group: ViewGroup): List<String> = textViews(group).map { it.text.toString() }

    /**
     * A depth-first walk in child order; buttons count because Button is a TextView.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
