/*
 * Exercises SparkIme's key rows, letters and shift, symbol layer, key preview, backspace and Enter
 * through SparkHost. The held-backspace repeat is timed by idling the paused main looper for set
 * durations. openRecordingKeys wraps the field's connection so a test can see the key events the
 * keyboard falls back to when a direct delete is refused or the field has no Enter action.
 */
package com.calvetra.app.keyboard

import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.calvetra.app.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SparkImeTest {
    private val host = SparkHost()

    @Test
    fun opensInAFieldWithButtonsStatusAndFourRowsOfKeys() {
        host.open()
        val kb = host.keyboard
        assertEquals("⚡ Ask Spark", kb.findViewById<Button>(R.id.btn_ask_spark).text.toString())
        assertEquals("Clear", kb.findViewById<Button>(R.id.btn_clear).text.toString())
        assertEquals("⚡ Type your draft, then tap Ask Spark to improve it", host.status)
        assertEquals(4, kb.findViewById<LinearLayout>(R.id.keyboard_keys).childCount)
        // The first row holds q to p (10 keys) and the second a to l (9), so the third row starts
        // at index 19.
        assertEquals(listOf("⇧", "z", "x", "c", "v", "b", "n", "m", "⌫"), host.keys.subList(19, 28))
        assertEquals(listOf("?123", ",", "space", ".", "⏎"), host.keys.takeLast(5))
        val density = host.ime.resources.displayMetrics.density
        // The safe area under the keys is at least 24 dp, turned into pixels by the display
        // density.
        assertTrue(kb.findViewById<View>(R.id.bottom_safe_area).layoutParams.height >= (24 * density).toInt())
    }

    @Test
    fun lettersReachTheFieldWithACapitalFirstAndShiftForOneLetter() {
        host.open()
        host.type("hi")
        // The first letter is capitalised on its own, and the keys go back to lower case
        // afterwards.
        assertEquals("Hi", host.text)
        assertTrue("q" in host.keys)

        // A tap on ⇧ shows ⇪ and capital keys.
        host.tap("⇧")
        assertTrue("⇪" in host.keys && "Q" in host.keys)
        // Shift survives the space and lifts after one letter: a becomes A, b stays lower case and
        // the key shows ⇧ again.
        host.type(" a")
        host.tap("b")
        assertEquals("Hi Ab", host.text)
        assertTrue("⇧" in host.keys && "q" in host.keys)

        val key = host.findKey("k")!!
        // While a key is held, a popup previews its label, and it hides on release.
        host.press(key)
        val preview = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(preview.isShowing)
        assertEquals("k", (preview.contentView as TextView).text.toString())
        host.release(key)
        assertFalse(preview.isShowing)
    }

    @Test
    fun symbolsSwitchAndDropShift() {
        host.open()
        host.type("a")
        host.tap("⇧")
        // Switching to symbols drops the pending shift, so back on letters the keys are lower
        // case; the A comes from the capital at the start of the field.
        host.tap("?123")
        assertTrue("1" in host.keys && "ABC" in host.keys && "q" !in host.keys)
        host.tap("7")
        host.tap("!")
        host.tap("ABC")
        assertEquals(listOf("q", "w"), host.keys.take(2))
        assertTrue("⇧" in host.keys)
        assertEquals("A7!", host.text)
    }

    @Test
    fun backspaceDeletesACharacterOrTheSelectionAndRepeatsWhileHeld() {
        host.open("hello world")
        host.tap("⌫")
        assertEquals("hello worl", host.text)

        // The selection covers "hello " and a single backspace removes all of it.
        host.field.setSelection(0, 6)
        host.reportSelection()
        host.tap("⌫")
        assertEquals("worl", host.text)

        host.field.setSelection(4)
        host.reportSelection()
        val key = host.findKey("⌫")!!
        // Held on "worl" with the caret at 4: the press deletes one character at once, nothing
        // more happens by 399 ms, two more go by 450 ms and none after release.
        host.press(key)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399))
        assertEquals("wor", host.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(51))
        assertEquals("w", host.text)
        host.release(key)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("w", host.text)
    }

    /** Opens a field whose connection records the key events sent to it, and may refuse deletes. */
    private fun openRecordingKeys(refuseDelete: Boolean, configure: EditText.() -> Unit = {}): List<Int> {
        val sent = mutableListOf<Int>()
        host.open(configure = configure) { ic ->
            object : InputConnectionWrapper(ic, false) {
                // With refuseDelete, the direct delete reports failure and the keyboard has to
                // send a key event instead.
                override fun deleteSurroundingText(before: Int, after: Int) =
                    !refuseDelete && super.deleteSurroundingText(before, after)

                override fun sendKeyEvent(event: KeyEvent): Boolean {
                    // Action and key code are packed into one number: ACTION_DOWN is 0 and
                    // ACTION_UP is 1, so a DEL press and release record as 67 and 1067.
                    sent += event.action * 1000 + event.keyCode
                    return true
                }
            }
        }
        // The list is returned live and fills as keys are tapped later.
        return sent
    }

    @Test
    fun backspaceSendsDelWhenTheFieldRefusesTheDelete() {
        val sent = openRecordingKeys(refuseDelete = true)
        host.tap("⌫")
        assertEquals(listOf(KeyEvent.KEYCODE_DEL, 1000 + KeyEvent.KEYCODE_DEL), sent)
    }

    @Test
    fun enterPerformsTheFieldsActionElseSendsTheEnterKey() {
        // -1 marks that no editor action has run.
        var action = -1
        host.open(configure = {
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, a, _ -> action = a; true }
        })
        host.tap("⏎")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)

        // IME_ACTION_NONE gives Enter no action, so it goes out as a key down and up pair.
        val sent = openRecordingKeys(refuseDelete = false) { imeOptions = EditorInfo.IME_ACTION_NONE }
        host.tap("⏎")
        assertEquals(listOf(KeyEvent.KEYCODE_ENTER, 1000 + KeyEvent.KEYCODE_ENTER), sent)

        // A multi-line field asks for no Enter action, so its Done action gives way to a new line.
        val lines = openRecordingKeys(refuseDelete = false) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        host.tap("⏎")
        assertEquals(listOf(KeyEvent.KEYCODE_ENTER, 1000 + KeyEvent.KEYCODE_ENTER), lines)
    }
}
