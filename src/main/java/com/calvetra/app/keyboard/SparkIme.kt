/*
 * Implements an on-screen keyboard that types into the host field and can send the whole draft to
 * a remote rewrite service. Key presses flow from touch listeners built in buildKeys into
 * onLetterKey, onPunctKey, onSpaceKey, onBackspaceKey or sendEnter. Each of these edits the field
 * through currentInputConnection and keeps localCurrentWord in step with the word before the
 * cursor, so the suggestion strip and auto-correct can read it. A single background executor first
 * loads the word list, then runs each ask-button network call, and results are always posted back
 * to the main thread. onUpdateSelection re-reads the host text and overwrites the local word
 * buffer whenever the cursor moves.
 */
package com.calvetra.app.keyboard

import android.content.Context
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.calvetra.app.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * SparkIme — custom Android input method.
 *
 * Layout:
 *   - Top strip:          Ask Spark / clear buttons and a status line
 *   - Below that:         AI rewrites of your draft as tappable pills
 *   - Below that:         word suggestion strip and standard QWERTY keys
 */
class SparkIme : InputMethodService() {

    /**
     * PREFS names the shared-preferences file that supplies the "isPro" and "proxyUrl" values read
     * in askSpark. PROXY_URL is used only when no "proxyUrl" preference is stored.
     */
    companion object {
        private const val TAG = "SparkIme"
        private const val PREFS = "getspark_keyboard"
        private const val PROXY_URL = "https://api.keyboard.example/mobile/ai.php"
        private const val APP_SECRET = "YOUR_APP_SECRET"
    }

    /**
     * There is a single worker thread, so the dictionary load and every proxy call run one after
     * another. An ask made while the word list is still loading waits until the load finishes.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Used to move dictionary results onto the main thread, to post haptic feedback, and to
     * schedule backspace auto-repeat.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // UI refs
    private var rootView: LinearLayout? = null
    /**
     * These are null until onCreateInputView runs, and each user checks for null before touching
     * them.
     */
    private var suggestionsBar: LinearLayout? = null
    private var statusText: TextView? = null
    private var keysContainer: LinearLayout? = null
    private var wordStrip: LinearLayout? = null

    // QWERTY state
    private var isShifted = false
    /**
     * Symbols mode takes priority over shift when buildKeys picks a row set. Switching modes
     * always clears shift.
     */
    private var isSymbols = false

    // Dictionary (loaded in the background on create)
    private val dictionary: MutableList<String>  = mutableListOf()
    /**
     * dictionarySet gives constant-time membership checks for auto-correct. dictionary keeps file
     * order for the full scan in editDistance1.
     */
    private val dictionarySet: HashSet<String>    = HashSet()
    /**
     * Groups words by their first lowercase character, so lookups keyed by a typed fragment's
     * first letter only scan that group.
     */
    private val dictByFirst:   HashMap<Char, MutableList<String>> = HashMap()

    // Current word being typed (local buffer — reconciled with InputConnection on demand)
    private var localCurrentWord = StringBuilder()

    // Sentence-start auto-cap
    private var shouldCapNext = true

    // Backspace long-press
    private var backspaceRepeatRunnable: Runnable? = null

    // ── Lifecycle ───────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        // The word-list read runs off the main thread. Until its post lands, all three collections
        // are empty, so suggestions and corrections return nothing.
        executor.execute { loadDictionary() }
    }

    /**
     * Each line is trimmed and lowercased, and blank lines are skipped. A word is added to the
     * list and its bucket only the first time the set accepts it, so duplicates in the file appear
     * once. Any read failure is logged and leaves the dictionary empty.
     */
    private fun loadDictionary() {
        try {
            // Built here, then handed to the main thread, which alone reads the fields as keys are typed.
            val set = HashSet<String>()
            val list = mutableListOf<String>()
            val byFirst = HashMap<Char, MutableList<String>>()
            // useLines closes the asset stream even when parsing throws.
            assets.open("words.txt").bufferedReader().useLines { seq ->
                seq.forEach { raw ->
                    val word = raw.trim().lowercase()
                    if (word.isEmpty()) return@forEach
                    if (set.add(word)) {
                        list.add(word)
                        byFirst.getOrPut(word[0]) { mutableListOf() }.add(word)
                    }
                }
            }
            // All three collections are filled in one posted block, so code on the main thread
            // never sees them partly filled.
            mainHandler.post {
                dictionarySet.addAll(set)
                dictionary.addAll(list)
                dictByFirst.putAll(byFirst)
            }
            Log.d(TAG, "Dictionary loaded: ${list.size} words")
        } catch (e: Exception) {
            Log.w(TAG, "loadDictionary failed", e)
        }
    }

    /**
     * Inflates the layout, keeps view references for later updates, wires the two top buttons,
     * sizes the bottom padding, then draws the keys and the first word strip.
     */
    override fun onCreateInputView(): View {
        val view = layoutInflater.inflate(R.layout.spark_keyboard, null) as LinearLayout
        rootView        = view
        suggestionsBar  = view.findViewById(R.id.spark_suggestions)
        statusText      = view.findViewById(R.id.spark_status)
        keysContainer   = view.findViewById(R.id.keyboard_keys)
        wordStrip       = view.findViewById(R.id.word_strip)

        view.findViewById<Button>(R.id.btn_ask_spark).setOnClickListener { askSpark() }
        view.findViewById<Button>(R.id.btn_clear).setOnClickListener       { clearSuggestions() }

        // The padding is the larger of the system navigation bar height and 24dp. At density 2.0
        // the minimum is 48px, so a 126px bar gives 126 and a missing bar gives 48.
        val navBarHeight = getNavigationBarHeight()
        val minSafeArea = (24 * resources.displayMetrics.density).toInt()
        val safeAreaHeight = maxOf(navBarHeight, minSafeArea)
        view.findViewById<View>(R.id.bottom_safe_area).layoutParams.height = safeAreaHeight

        buildKeys()
        refreshWordStrip()
        return view
    }

    /**
     * Runs each time a field gains focus. It drops old rewrites, seeds the word buffer from the
     * text before the cursor, and decides auto-cap from that same text.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        clearSuggestions()
        localCurrentWord.setLength(0)
        localCurrentWord.append(currentWordFragmentFromHost())
        shouldCapNext = shouldAutoCap()
        refreshWordStripLocal()
    }

    /** Auto-cap if the host field is at start or after sentence-ending punctuation. */
    private fun shouldAutoCap(): Boolean {
        // With no connection there is no context to judge, so capitalization stays off.
        val ic = currentInputConnection ?: return false
        // Only the last three characters are checked. For "hi. " the trimmed text ends in '.', so
        // the result is true, and an empty or all-space window also counts as a sentence start.
        val before = ic.getTextBeforeCursor(3, 0)?.toString() ?: ""
        if (before.isEmpty()) return true
        val trimmed = before.trimEnd()
        if (trimmed.isEmpty()) return true
        val last = trimmed.last()
        return last == '.' || last == '!' || last == '?'
    }

    /**
     * Looks the dimension up by name in the platform resources and returns 0 if the device has
     * none.
     */
    private fun getNavigationBarHeight(): Int {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    // ── QWERTY layout ───────────────────────────────────────────────────────

    private val rowsLower  = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    /**
     * Every row totals a weight of 10. Row two has 9 letters plus two 0.5 spacers, and row three
     * has 7 keys plus two 1.5-weight side keys.
     */
    private val rowsUpper  = listOf("QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")
    /**
     * The symbol rows keep the same counts of 10, 9 and 7, so the weight math in buildKeys matches
     * the letter layout.
     */
    private val rowsSymbols = listOf("1234567890", "@#$&*-+=/", "!?.,'\":")

    /**
     * Rebuilds every key view from scratch. Shift and mode toggles call it again, so the labels
     * always match isShifted and isSymbols.
     */
    private fun buildKeys() {
        val c = keysContainer ?: return
        c.removeAllViews()
        c.orientation = LinearLayout.VERTICAL

        // Symbols are checked first, so a leftover shift state cannot show upper-case letters in
        // symbol mode.
        val rows = when {
            isSymbols -> rowsSymbols
            isShifted -> rowsUpper
            else      -> rowsLower
        }

        // Row index 1 gets half-width spacers on both sides. Index 2 gets shift, or a blank spacer
        // in symbol mode, on the left and backspace on the right.
        rows.forEachIndexed { idx, rowChars ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, 1f
                )
                weightSum = 10f
            }

            if (idx == 1) row.addView(spacer(0.5f))
            if (idx == 2) {
                if (isSymbols) row.addView(spacer(1.5f))
                if (!isSymbols) {
                    val shiftLabel = if (isShifted) "⇪" else "⇧"
                    // Shift toggles here, but onLetterKey clears it after one letter, so it only
                    // affects the next letter typed.
                    row.addView(makeKey(shiftLabel, 1.5f, true) {
                        isShifted = !isShifted
                        buildKeys()
                    })
                }
            }

            // Each character key passes its character to the handler. In symbol mode even digits
            // go through onPunctKey, which ends the current word.
            for (ch in rowChars) {
                row.addView(makeKey(ch.toString(), 1f, false) {
                    if (isSymbols) onPunctKey(ch) else onLetterKey(ch)
                })
            }

            if (idx == 1) row.addView(spacer(0.5f))
            // Backspace has its own builder because it needs auto-repeat, which makeKey does not
            // provide.
            if (idx == 2) row.addView(makeBackspaceKey(1.5f))

            c.addView(row)
        }

        // The bottom row weights are 2 + 1 + 4 + 1 + 2 = 10, matching the weightSum.
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f
            )
            weightSum = 10f
        }
        // The mode switch always clears shift, so returning to letters starts in lower case.
        val switchLabel = if (isSymbols) "ABC" else "?123"
        bottom.addView(makeKey(switchLabel, 2f, true) {
            isSymbols = !isSymbols
            isShifted = false
            buildKeys()
        })
        bottom.addView(makeKey(",", 1f, false) { onPunctKey(',') })
        bottom.addView(makeKey("space", 4f, true) { onSpaceKey() })
        bottom.addView(makeKey(".", 1f, false) { onPunctKey('.') })
        bottom.addView(makeKey("⏎", 2f, true) { sendEnter() })
        c.addView(bottom)
    }

    /**
     * Builds one key as a TextView with its own rounded background. Functional keys get a darker
     * fill. Labels longer than one character use a smaller font.
     */
    private fun makeKey(
        label: String,
        weight: Float,
        isFunctional: Boolean,
        onTap: () -> Unit
    ): TextView {
        val keyNormalColor = if (isFunctional) 0xFFD1D5DB.toInt() else 0xFFFFFFFF.toInt()
        val keyPressedColor = if (isFunctional) 0xFFA6ADBA.toInt() else 0xFFD1D5DB.toInt()
        // Only single-letter labels show the enlarged popup. Digits, punctuation and word labels
        // such as "space" do not.
        val isLetterKey = label.length == 1 && label[0].isLetter()

        val keyDrawable = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = resources.displayMetrics.density * 7f
            setColor(keyNormalColor)
        }

        return TextView(this).apply {
            text = label
            textSize = if (label.length > 1) 13f else 19f
            typeface = android.graphics.Typeface.SANS_SERIF
            background = keyDrawable
            setTextColor(0xFF111827.toInt())
            gravity = android.view.Gravity.CENTER
            includeFontPadding = false
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight).apply {
                val m = (1.5f * resources.displayMetrics.density).toInt()
                setMargins(m, m, m, m)
            }
            // The key acts on finger-down, not on release, so typing responds before the finger
            // lifts. Returning true keeps the up and cancel events coming to this listener.
            setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // onTap runs before the popup is shown. A letter tap can reset shift and
                        // rebuild every key, so the anchor may already be detached when the popup
                        // is placed.
                        onTap()
                        keyDrawable.setColor(keyPressedColor)
                        if (isLetterKey) showKeyPopup(view, label)
                        // The haptic call is posted, so it runs after the current touch event has
                        // been handled.
                        mainHandler.post { view.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP) }
                        true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        keyDrawable.setColor(keyNormalColor)
                        hideKeyPopup()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    // ── Key popup ──────────────────────────────────────────────────────────

    private var keyPopup: PopupWindow? = null
    /**
     * One popup and its text view are created on first use and reused for every later key.
     */
    private var keyPopupText: TextView? = null

    /**
     * Places the popup one key height plus 40dp above the key's top-left corner. With the key top
     * at 1000px, a key height of 100 and density 2.0, the y offset is 1000 - (100 + 80) = 820.
     */
    private fun showKeyPopup(anchor: View, text: String) {
        val displayText = if (isShifted && !isSymbols) text.uppercase() else text
        if (keyPopup == null) {
            keyPopupText = TextView(this).apply {
                textSize = 26f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(0xFFFFFFFF.toInt())
                gravity = android.view.Gravity.CENTER
                setBackgroundColor(0xFF111827.toInt())
                val padH = (16 * resources.displayMetrics.density).toInt()
                val padV = (10 * resources.displayMetrics.density).toInt()
                setPadding(padH, padV, padH, padV)
            }
            keyPopup = PopupWindow(
                keyPopupText,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Turning off the animation and clipping lets the popup appear at once and extend
                // past the keyboard's top edge. Making it non-touchable keeps it from taking the
                // finger's events.
                animationStyle = 0
                isClippingEnabled = false
                isTouchable = false
            }
        }
        keyPopupText?.text = displayText

        val loc = IntArray(2)
        anchor.getLocationInWindow(loc)
        val popupHeight = (40 * resources.displayMetrics.density).toInt()
        val keyHeight = anchor.height
        val xOff = loc[0]
        // Place the popup above the key
        val yOff = loc[1] - (keyHeight + popupHeight)

        // The popup is dismissed before each show so a fast second key moves it. Any error from
        // showing it is ignored so the keystroke still goes through.
        try {
            if (keyPopup?.isShowing == true) keyPopup?.dismiss()
            keyPopup?.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, xOff, yOff)
        } catch (_: Throwable) { }
    }

    /**
     * Called on every up or cancel of a key, so it must also work when no popup is showing.
     */
    private fun hideKeyPopup() {
        try { keyPopup?.dismiss() } catch (_: Throwable) { }
    }

    /**
     * Deletes once on press. Holding repeats after 400 ms and then every 50 ms until release.
     * Holding for one second gives about 1 + 13 deletions.
     */
    private fun makeBackspaceKey(weight: Float): TextView {
        val normalColor = 0xFFD1D5DB.toInt()
        val pressedColor = 0xFFA6ADBA.toInt()
        val keyDrawable = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = resources.displayMetrics.density * 7f
            setColor(normalColor)
        }
        return TextView(this).apply {
            text = "⌫"
            textSize = 18f
            background = keyDrawable
            setTextColor(0xFF111827.toInt())
            gravity = android.view.Gravity.CENTER
            includeFontPadding = false
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight).apply {
                val m = (1.5f * resources.displayMetrics.density).toInt()
                setMargins(m, m, m, m)
            }
            setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        keyDrawable.setColor(pressedColor)
                        onBackspaceKey()
                        mainHandler.post { view.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP) }
                        // The runnable posts itself again each time it runs. Only removeCallbacks
                        // on up or cancel stops the loop.
                        val r = object : Runnable {
                            override fun run() {
                                onBackspaceKey()
                                mainHandler.postDelayed(this, 50L)
                            }
                        }
                        backspaceRepeatRunnable = r
                        // The reference is kept so the release branch can cancel exactly this
                        // chain.
                        mainHandler.postDelayed(r, 400L)
                        true
                    }
                    // Release and cancel both stop the repeat. Without the cancel case, a gesture
                    // taken over by another view would leave deletion running.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        keyDrawable.setColor(normalColor)
                        backspaceRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
                        backspaceRepeatRunnable = null
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /** Backspace + local state sync. */
    private fun onBackspaceKey() {
        // The host edit happens first. The local buffer is then trimmed to match it, or re-read
        // when it is already empty.
        performBackspace()
        if (localCurrentWord.isNotEmpty()) {
            localCurrentWord.deleteCharAt(localCurrentWord.length - 1)
        } else {
            // re-read from host in case we're now into a previous word
            val frag = currentWordFragmentFromHost()
            // Once the buffer is empty, the deletion may have landed inside an earlier word.
            // Reading up to the last non-letter brings that word back, for example "hello" after
            // deleting the space in "hello ".
            localCurrentWord.setLength(0)
            localCurrentWord.append(frag)
        }
        refreshWordStripLocal()
    }

    /**
     * Spacers are empty views whose width comes only from their weight in the row.
     */
    private fun spacer(weight: Float): View {
        val v = View(this)
        v.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)
        return v
    }

    // ── InputConnection wrappers ────────────────────────────────────────────

    private fun commitText(str: String) {
        // Each keyboard edit goes through here, and it does nothing while no field is connected.
        val ic = currentInputConnection ?: return
        ic.commitText(str, 1)
    }

    /**
     * Commits one letter, then updates the case state and the word buffer.
     */
    private fun onLetterKey(ch: Char) {
        // A letter is upper-cased when one-shot shift is on or at a sentence start. Typing any
        // letter clears the sentence-start flag.
        val char = if ((isShifted && !isSymbols) || shouldCapNext) ch.uppercaseChar() else ch
        shouldCapNext = false
        commitText(char.toString())
        // The buffer always stores the lowercase form, whatever case was sent to the host.
        localCurrentWord.append(char.lowercaseChar())
        // Shift lasts for one letter, so the keys are rebuilt in lower case after it is used.
        if (isShifted && !isSymbols) {
            isShifted = false
            buildKeys()
        }
        refreshWordStripLocal()
    }

    /**
     * Auto-correct must run before the space is committed, because it deletes backwards from the
     * cursor by the buffer's length.
     */
    private fun onSpaceKey() {
        // Auto-correct the current word before space. Mutates HOST text directly.
        autoCorrectCurrentWord()
        commitText(" ")
        localCurrentWord.setLength(0)
        refreshWordStripLocal()
    }

    /**
     * If the current word isn't in the dictionary and has a correction,
     * silently swap it in the host EditText.
     * Skips words <3 chars.
     */
    private fun autoCorrectCurrentWord() {
        // The buffer length decides what is deleted. If it no longer matches the text right before
        // the cursor, the replace would remove the wrong characters.
        if (localCurrentWord.length < 3) return
        val typed = localCurrentWord.toString()
        val typedLower = typed.lowercase()
        // Words already in the set, and every word while the dictionary is still loading, are left
        // as typed.
        if (dictionarySet.contains(typedLower)) return  // already correct
        // For "teh", pass 1 of bestCorrection can return "the", which then replaces the three
        // typed characters.
        val match = bestCorrection(typedLower) ?: return
        if (match == typedLower) return

        // Preserve original casing
        var fixed = match
        // ALL CAPS input stays all caps
        val capsAll = typed.all { it.isUpperCase() }
        // All-caps is tested first. Case only reaches here when the buffer was filled from host
        // text, since typed letters are stored in lowercase.
        if (capsAll) {
            fixed = fixed.uppercase()
        } else if (typed[0].isUpperCase()) {
            fixed = fixed.replaceFirstChar { it.uppercase() }
        }

        // The delete and commit are grouped in one batch edit, so the host applies the replacement
        // as one change.
        val ic = currentInputConnection ?: return
        ic.beginBatchEdit()
        ic.deleteSurroundingText(typed.length, 0)
        ic.commitText(fixed, 1)
        ic.endBatchEdit()
        // Afterwards the buffer holds the corrected word in lowercase, so it matches the host text
        // for any later edits.
        localCurrentWord.setLength(0)
        localCurrentWord.append(fixed.lowercase())
    }

    /** Edit-distance 1 correction; also handles adjacent transposition. */
    private fun bestCorrection(typed: String): String? {
        // The first match wins, so the order of passes decides priority: same-letter swaps, then
        // same-letter single edits, then other letters, then a longer word with the same prefix.
        val bucket = dictByFirst[typed[0]] ?: emptyList()
        // Pass 1: adjacent transposition (e.g. nmae → name)
        for (word in bucket) {
            // Words are scanned in dictionary file order, so if several words qualify, the one
            // earliest in the file is returned.
            if (word.length == typed.length && hasSingleTransposition(word, typed)) return word
        }
        // Pass 2: single insertion / deletion / substitution in same bucket
        for (word in bucket) {
            // The length check skips words that cannot be one edit away before the per-character
            // comparison runs.
            if (Math.abs(word.length - typed.length) > 1) continue
            if (levenshtein1(word, typed)) return word
        }
        // Pass 3: transposition or single edit in other first-letter buckets
        for ((k, words) in dictByFirst) {
            // This scans all other buckets in HashMap iteration order, so it is the slowest pass
            // and runs only when the same-letter passes find nothing.
            if (k == typed[0]) continue
            for (word in words) {
                if (word.length == typed.length && hasSingleTransposition(word, typed)) return word
                if (Math.abs(word.length - typed.length) > 1) continue
                if (levenshtein1(word, typed)) return word
            }
        }
        // Pass 4: prefix completion fallback
        for (word in bucket) {
            // As a last resort, a prefix such as "helic" becomes the first longer word starting
            // with it.
            if (word.length > typed.length && word.startsWith(typed)) return word
        }
        return null
    }

    /**
     * True only when the two strings differ by swapping one pair of neighboring characters. For
     * "from" and "form", the scan stops at index 1, checks the crossed pair 'r'/'o', then requires
     * "m" to match.
     */
    private fun hasSingleTransposition(a: String, b: String): Boolean {
        if (a.length != b.length || a == b) return false
        var i = 0
        // After this loop, i is the first index where the strings differ.
        while (i < a.length && a[i] == b[i]) i++
        if (i >= a.length - 1) return false
        // A difference at the last index leaves no neighbor to swap with, so such pairs are
        // rejected by the check just above.
        if (a[i] != b[i + 1] || a[i + 1] != b[i]) return false
        // After the swapped pair, every remaining character must match exactly.
        i += 2
        while (i < a.length) {
            if (a[i] != b[i]) return false
            i++
        }
        return true
    }

    /**
     * Any punctuation ends the current word, so auto-correct runs first and the buffer is cleared.
     */
    private fun onPunctKey(ch: Char) {
        autoCorrectCurrentWord()
        commitText(ch.toString())
        localCurrentWord.setLength(0)
        // Only sentence-ending marks set auto-cap. Commas and other symbols leave it as it is.
        if (ch == '.' || ch == '!' || ch == '?') shouldCapNext = true
        refreshWordStripLocal()
    }

    /**
     * A selection is replaced with empty text. Otherwise one character before the cursor is
     * deleted.
     */
    private fun performBackspace() {
        val ic = currentInputConnection ?: return
        val selected = ic.getSelectedText(0)
        // Committing an empty string replaces the selected range, so a whole selection is removed
        // in one step.
        if (!selected.isNullOrEmpty()) {
            ic.commitText("", 1)
            return
        }
        // If the connection refuses the direct delete, a DEL key down/up pair is sent so the host
        // can handle it as a hardware key.
        val deleted = ic.deleteSurroundingText(1, 0)
        if (!deleted) {
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_DEL))
        }
    }

    private fun sendEnter() {
        val ic = currentInputConnection ?: return
        val info = currentInputEditorInfo
        // Only the action bits of imeOptions are compared, unless the field asks for no Enter action.
        val action = if (info != null && (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0)
            // For a field set to IME_ACTION_SEND, this yields SEND. A field with the
            // no-enter-action flag yields 0 and gets a plain Enter key.
            info.imeOptions and EditorInfo.IME_MASK_ACTION else 0
        // Only these five actions are performed as editor actions. NONE, UNSPECIFIED and any other
        // value fall through to an Enter key event, which multi-line fields can treat as a
        // newline.
        if (action == EditorInfo.IME_ACTION_SEARCH ||
            action == EditorInfo.IME_ACTION_GO ||
            action == EditorInfo.IME_ACTION_SEND ||
            action == EditorInfo.IME_ACTION_DONE ||
            action == EditorInfo.IME_ACTION_NEXT
        ) {
            ic.performEditorAction(action)
        } else {
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_ENTER))
        }
    }

    // ── Word strip ──────────────────────────────────────────────────────────

    private fun currentWordFragmentFromHost(): String {
        // Reads at most 32 characters, so a word longer than that is cut to its last 32
        // characters.
        val ic = currentInputConnection ?: return ""
        val before = ic.getTextBeforeCursor(32, 0)?.toString() ?: ""
        // Letters and apostrophes count as part of the word. For "Hello, don't" the last space is
        // the cut point, giving "don't".
        val cut = before.indexOfLast { ch ->
            !ch.isLetter() && ch != '\''
        }
        // With no separator in the window, the whole window is treated as the word.
        return if (cut == -1) before else before.substring(cut + 1)
    }

    /**
     * Returns up to 3 suggestions:
     *   1. Prefix matches first.
     *   2. If none, fall back to 1-edit Levenshtein matches.
     */
    private fun findSuggestions(fragment: String): List<String> {
        // Returns nothing while the dictionary is loading or no word is being typed.
        if (dictionary.isEmpty() || fragment.isEmpty()) return emptyList()
        val frag = fragment.lowercase()
        val firstChar = frag[0]
        // A fragment whose first character has no bucket, such as a digit, gets no suggestions,
        // including no edit-distance fallback.
        val bucket: List<String> = dictByFirst[firstChar] ?: return emptyList()
        // At most 8 prefix matches are collected, in file order, before the list is trimmed to 3.
        val prefixHits = ArrayList<String>(8)
        for (w in bucket) {
            if (w.startsWith(frag)) {
                prefixHits.add(w)
                if (prefixHits.size >= 8) break
            }
        }
        // The edit-distance scan runs only when no word starts with the fragment, so a fragment
        // with many prefix matches never gets near-miss suggestions.
        val ranked = if (prefixHits.isNotEmpty()) prefixHits else editDistance1(frag)
        // Drop the exact typed fragment (already on host), take 3
        return ranked
            .asSequence()
            .filter { it != frag }
            .distinct()
            .take(3)
            .toList()
    }

    /** Words within edit distance 1 (substitution/insertion/deletion). */
    private fun editDistance1(word: String): List<String> {
        // Fragments of one character or more than 12 skip the full-dictionary scan. The scan stops
        // after 8 hits.
        if (word.length < 2 || word.length > 12) return emptyList()
        val out = ArrayList<String>(8)
        // This walks the whole list, not just one bucket, so a typo in the first letter can still
        // be suggested.
        for (w in dictionary) {
            if (Math.abs(w.length - word.length) > 1) continue
            if (levenshtein1(w, word)) {
                out.add(w)
                if (out.size >= 8) break
            }
        }
        return out
    }

    /**
     * Checks for at most one insertion, deletion or substitution using one pass with two indexes.
     * For "cat" and "cart", the mismatch at 't'/'r' advances only the longer string, and the rest
     * match, so the result is true.
     */
    private fun levenshtein1(a: String, b: String): Boolean {
        val la = a.length; val lb = b.length
        if (Math.abs(la - lb) > 1) return false
        // i and j walk a and b. On a mismatch, only the longer string's index moves, or both move
        // when the lengths are equal.
        var i = 0; var j = 0; var edits = 0
        while (i < la && j < lb) {
            if (a[i] != b[j]) {
                edits++
                if (edits > 1) return false
                // Only the length difference decides which index skips. When the extra character
                // is in the middle, skipping it lines up the rest of the strings.
                if (la > lb) i++
                else if (la < lb) j++
                else { i++; j++ }
            } else { i++; j++ }
        }
        // One leftover character in either string counts as the single allowed edit, as with "cat"
        // and "cats".
        if (i < la || j < lb) edits++
        return edits <= 1
    }

    /**
     * Renders from the buffer without touching the host, for use right after the keyboard's own
     * edits.
     */
    private fun refreshWordStripLocal() {
        val strip = wordStrip ?: return
        renderWordStrip(strip, localCurrentWord.toString())
    }

    /**
     * Re-reads the word from the host and overwrites the buffer, so the host text, not the local
     * buffer, becomes the source of truth.
     */
    private fun refreshWordStrip() {
        val strip = wordStrip ?: return
        val frag = currentWordFragmentFromHost()
        localCurrentWord.setLength(0)
        localCurrentWord.append(frag)
        renderWordStrip(strip, frag)
    }

    /**
     * Clears the strip when there is no word or no match. Otherwise it adds up to three
     * equal-width suggestions with 1dp dividers between them.
     */
    private fun renderWordStrip(strip: LinearLayout, fragment: String) {
        // When the strip is already empty it is left alone, which avoids a pointless relayout on
        // every space or punctuation key.
        if (fragment.isEmpty()) {
            if (strip.childCount != 0) strip.removeAllViews()
            return
        }
        val suggestions = findSuggestions(fragment)
        strip.removeAllViews()
        if (suggestions.isEmpty()) return
        // Suggestions get a capital first letter when the fragment starts upper-case or a sentence
        // start is pending.
        val preserveCase = fragment[0].isUpperCase() || shouldCapNext
        suggestions.forEachIndexed { i, word ->
            val shown = if (preserveCase) word.replaceFirstChar { it.uppercase() } else word
            strip.addView(TextView(this).apply {
                text = shown
                textSize = 15f
                typeface = android.graphics.Typeface.SANS_SERIF
                setTextColor(0xFF111827.toInt())
                setBackgroundColor(Color.TRANSPARENT)
                gravity = android.view.Gravity.CENTER
                includeFontPadding = false
                val p = (10 * resources.displayMetrics.density).toInt()
                setPadding(p, 0, p, 0)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                maxLines = 1
                // The displayed form, with any capital, is what gets committed, and the fragment
                // captured at render time decides how much is deleted.
                setOnClickListener { commitSuggestion(shown, fragment) }
            })
            // Dividers go only between items, so three suggestions get two dividers.
            if (i < suggestions.size - 1) {
                strip.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        (1 * resources.displayMetrics.density).toInt(),
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(0xFFD1D5DB.toInt())
                })
            }
        }
    }

    /**
     * Replaces the fragment with the chosen word plus a trailing space in one batch edit. It
     * deletes fragment.length characters, which assumes the cursor is still right after that
     * fragment.
     */
    private fun commitSuggestion(fullWord: String, fragment: String) {
        val ic = currentInputConnection ?: return
        ic.beginBatchEdit()
        ic.deleteSurroundingText(fragment.length, 0)
        ic.commitText("$fullWord ", 1)
        ic.endBatchEdit()
        // A space has just been committed, so no word is in progress and the strip is cleared.
        localCurrentWord.setLength(0)
        refreshWordStripLocal()
    }

    /**
     * Each selection change reported by the host rebuilds the strip from host text, which also
     * resyncs the buffer after taps that move the cursor.
     */
    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int,
        newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int
    ) {
        super.onUpdateSelection(
            oldSelStart, oldSelEnd, newSelStart, newSelEnd,
            candidatesStart, candidatesEnd
        )
        refreshWordStrip()
    }

    // ── AI / Proxy ──────────────────────────────────────────────────────────

    private fun readCurrentFieldText(): String {
        // Reads the draft around the cursor, not the full field. With no connection the draft is
        // empty and askSpark shows its prompt.
        val input = currentInputConnection ?: return ""
        // At most 2000 characters before and 500 after the cursor are read, so text beyond those
        // windows is not sent.
        val before = input.getTextBeforeCursor(2000, 0)?.toString().orEmpty()
        val after  = input.getTextAfterCursor(500, 0)?.toString().orEmpty()
        // Joining the two sides rebuilds the text around the cursor. Trimming removes outer
        // whitespace so a field of only spaces counts as blank.
        return (before + after).trim()
    }

    /**
     * Resets the rewrite area to its idle prompt. It runs on each new field, on the clear button
     * and after a rewrite is applied.
     */
    private fun clearSuggestions() {
        suggestionsBar?.removeAllViews()
        statusText?.text = "⚡ Type your draft, then tap Ask Spark to improve it"
    }

    /** Read draft → call proxy → render rewrites. */
    private fun askSpark() {
        // The draft, device id and preferences are read on the main thread before the background
        // task starts, so the worker only does network and parsing.
        val draft = readCurrentFieldText()
        if (draft.isBlank()) {
            statusText?.text = "Type your draft first, then tap ⚡"
            return
        }
        statusText?.text = "Rewriting…"
        suggestionsBar?.removeAllViews()

        // Any failure or a null id falls back to the literal "unknown", so the header is always
        // present.
        val deviceId: String = try {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (_: Throwable) { "unknown" }
        val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val isPro = prefs.getBoolean("isPro", false)
        // A stored "proxyUrl" overrides the built-in endpoint.
        val proxyUrl = prefs.getString("proxyUrl", null) ?: PROXY_URL

        // Network work runs on the shared single thread. Failures are logged and their message,
        // cut to 60 characters, is shown in the status line.
        executor.execute {
            try {
                val replies = callProxy(draft, deviceId, isPro, proxyUrl)
                // An empty result list still reaches the UI, and the status line then says no
                // ideas were found.
                runOnUiThread {
                    statusText?.text = if (replies.isEmpty()) "No ideas — try again"
                                       else "⚡ Tap a version to replace your draft"
                    renderSuggestions(replies)
                }
            } catch (e: Exception) {
                Log.w(TAG, "askSpark failed", e)
                runOnUiThread {
                    statusText?.text = e.message?.take(60) ?: "Spark failed"
                }
            }
        }
    }

    /**
     * Posts through the root view. If the input view was never created, rootView is null and the
     * block is dropped.
     */
    private fun runOnUiThread(block: () -> Unit) {
        rootView?.post(block)
    }

    /**
     * Each reply becomes a pill of at most two lines, ellipsized at the end. Pills are added to
     * the bar in the order the service returned them.
     */
    private fun renderSuggestions(replies: List<String>) {
        val bar = suggestionsBar ?: return
        bar.removeAllViews()
        for (reply in replies) {
            val pill = TextView(this).apply {
                text = reply
                textSize = 14f
                setTextColor(0xFF111827.toInt())
                setBackgroundResource(R.drawable.spark_suggestion_bg)
                val padH = (10 * resources.displayMetrics.density).toInt()
                val padV = padH / 2
                setPadding(padH, padV, padH, padV)
                val m = (4 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(m, m, m, m) }
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                // Tapping a pill replaces the text around the cursor with the reply in one batch
                // edit, then resets the bar.
                setOnClickListener {
                    val ic = currentInputConnection
                    ic?.beginBatchEdit()
                    // This removes up to 10000 characters on each side of the cursor. That covers
                    // more than the 2000 and 500 character windows that were read as the draft.
                    ic?.deleteSurroundingText(10000, 10000)
                    ic?.commitText(reply, 1)
                    ic?.endBatchEdit()
                    clearSuggestions()
                }
            }
            bar.addView(pill)
        }
    }

    /**
     * Builds a chat-style JSON request with a system instruction and the user's draft, POSTs it,
     * and returns the parsed suggestions. Throws on network failure or a non-2xx status.
     */
    private fun callProxy(draft: String, deviceId: String, isPro: Boolean, proxyUrl: String): List<String> {
        val payload = JSONObject().apply {
            put("model", "gpt-4o-mini")
            put("max_tokens", 400)
            put("temperature", 0.85)
            put("is_pro", isPro)
        }
        // The draft is placed between triple-quote fences so it is sent as material to rewrite,
        // separate from the instruction text.
        val userContent = "My draft:\n\"\"\"\n$draft\n\"\"\"\n\nRewrite it 3 ways in JSON."
        val messages = JSONArray().apply {
            put(JSONObject().apply {
                put("role", "system")
                put("content",
                    "You are GetSpark AI. The user is DRAFTING a message to send on a dating app " +
                    "(Tinder, Bumble, Hinge, iMessage, etc). They want you to REWRITE their draft " +
                    "into 3 better versions — keep the same intent and topic, but make it more " +
                    "engaging and punchy. Do NOT reply to their message as if they sent it to you. " +
                    "Do NOT answer questions they've written. Just rewrite their draft. " +
                    "Each rewrite must: be SHORT (under 140 chars), be in a different tone " +
                    "(Witty / Warm / Bold), sound natural and human, be ready to send as-is. " +
                    "Respond with ONLY a JSON object: {\"suggestions\":[\"...\",\"...\",\"...\"]}")
            })
            put(JSONObject().apply { put("role", "user"); put("content", userContent) })
        }
        payload.put("messages", messages)

        // Connect and read time out after 15 and 30 seconds. Timeouts throw, and askSpark shows
        // the exception message.
        val conn = (URL(proxyUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("x-app-secret", APP_SECRET)
            setRequestProperty("x-device-id", deviceId)
        }
        // use closes the stream after writing. The request is sent when responseCode is read on
        // the next line.
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Non-2xx bodies are read from errorStream, which is null for an empty body. The status code
        // is checked only after the body is consumed.
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        // A 429 status gets its own message. Every other non-2xx status reports its code.
        if (code == 429) throw RuntimeException("Daily limit — upgrade in app")
        if (code !in 200..299) throw RuntimeException("AI error ($code)")
        return parseSuggestions(body)
    }

    /**
     * Returns an empty list for any response that does not have the expected shape, instead of
     * throwing.
     */
    private fun parseSuggestions(body: String): List<String> {
        try {
            val obj  = JSONObject(body)
            // Expects the reply text at choices[0].message.content.
            val text = obj.getJSONArray("choices")
                .getJSONObject(0)
                .getJSONObject("message")
                .getString("content")
            // Only the span from the first '{' to the last '}' is parsed, so text or fences around
            // the JSON object are ignored.
            val start = text.indexOf('{')
            val end   = text.lastIndexOf('}')
            // If '}' comes before '{', substring throws, the catch below handles it, and the
            // result is empty.
            if (start == -1 || end == -1) return emptyList()
            val parsed = JSONObject(text.substring(start, end + 1))
            val arr    = parsed.getJSONArray("suggestions")
            // Blank entries are dropped. For {"suggestions":["Hi!",""]} the result is ["Hi!"].
            return (0 until arr.length()).map { arr.getString(it) }.filter { it.isNotBlank() }
        } catch (e: Exception) {
            Log.w(TAG, "parse failed", e)
            return emptyList()
        }
    }

    /**
     * Shuts down the shared worker when the service is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts any running task and drops queued ones, so a pending rewrite
        // never reaches the UI.
        try { executor.shutdownNow() } catch (_: Throwable) { }
    }
}
