/*
 * Checks SparkIme's word strip and its correction on space by typing through SparkHost key by key
 * and reading back the field and the strip. The dictionary loads on the keyboard's background
 * executor, so loadDictionary waits for it before each test. typed opens a fresh field every time
 * and returns what that field holds afterwards.
 */
package com.calvetra.app.keyboard

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
    private val host = SparkHost()

    @Before
    fun loadDictionary() = host.awaitWork()

    private fun typed(text: String): String {
        host.open()
        host.type(text)
        return host.text
    }

    @Test
    fun wordStripShowsPrefixMatchesAndTappingOneReplacesTheFragment() {
        typed("ok hel")
        assertEquals(listOf("help", "hello", "held"), host.strip)
        host.tapStrip("hello")
        // The fragment "hel" is replaced and a space follows; the leading "Ok" comes from the
        // capital at the start of the field.
        assertEquals("Ok hello ", host.text)
        assertEquals(emptyList<String>(), host.strip)

        // At the start of a field the fragment is capitalised, so the suggestions are capitalised
        // too.
        typed("hel")
        assertEquals(listOf("Help", "Hello", "Held"), host.strip)
    }

    @Test
    fun wordStripFallsBackToOneEditMatches() {
        typed("ok helo")
        assertEquals(listOf("help", "hello", "held"), host.strip)
    }

    @Test
    fun wordStripFollowsANewFieldAndCursorMoves() {
        typed("ok hel")
        host.open("so thi")
        // Opening a field with text and the caret at its end refreshes the strip without any
        // typing.
        assertEquals(listOf("this", "think", "thing"), host.strip)
        // With the caret after "so", that becomes the fragment.
        host.field.setSelection(2)
        host.reportSelection()
        assertEquals(listOf("some", "something", "son"), host.strip)
    }

    @Test
    fun autoCorrectOnSpaceMendsSwapsEditsOtherFirstLettersAndPrefixes() {
        // Traced word by word: nmae to name (swapped letters), hwllo to hello (one wrong letter),
        // xfrom to from (an extra first letter), restaur to restaurant (prefix).
        assertEquals("Ok name hello from restaurant ", typed("ok nmae hwllo xfrom restaur "))
    }

    @Test
    fun autoCorrectKeepsCapitalsAndLeavesDictionaryAndShortWordsAlone() {
        // NMAE keeps all its capitals; "have" is in the dictionary and "hv" is short, so both
        // stay.
        assertEquals("Name NAME have hv ", typed("nmae NMAE have hv "))
    }

    @Test
    fun sentenceEndsCapitaliseTheNextLetterAndACommaDoesNot() {
        assertEquals("Ok name. Ok, ok! Hi", typed("ok nmae. ok, ok! hi"))
    }
}
