/*
 * Runs the keyboard from the command line: main hands its arguments to the nested Robolectric test
 * through a system property, runs that test with JUnitCore, prints any failure traces and exits
 * with 0 or 1. Run strips the options from the argument list and, if given, stores the proxy URL.
 * It waits for the dictionary, types the remaining words into a fresh field and prints the field,
 * the word strip and the status line, then optionally asks Spark and picks a pill.
 */
package com.calvetra.app.keyboard

import android.content.Context
import com.calvetra.app.R
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: hosts SparkIme under Robolectric, types a text into an EditText key by key and prints
 * what the field and the keyboard show. Not part of the test run.
 *
 * Arguments: [--proxy URL] [--ask N] [--pick N] text
 *   --proxy  sets the keyboard's "proxyUrl" preference (the AI proxy; stubs/ai_proxy.py here)
 *   --ask    taps Ask Spark N times, printing the status line and the pills after each answer
 *   --pick   then taps pill N (from 1) and prints the field
 */
object SparkExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // The arguments are joined with a NUL character so that Run can split them back apart even
        // when they contain spaces.
        System.setProperty("spark.example.args", args.joinToString("\u0000"))
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Run {
        @Test
        fun run() {
            val args = System.getProperty("spark.example.args").split("\u0000").toMutableList()
            // Returns the word after name and removes both words from args, so only the text to
            // type is left.
            fun option(name: String): String? {
                val i = args.indexOf(name)
                if (i < 0) return null
                return args[i + 1].also { args.removeAt(i + 1); args.removeAt(i) }
            }
            val proxy = option("--proxy")
            // Without --ask, Spark is never asked.
            val asks = option("--ask")?.toInt() ?: 0
            val pick = option("--pick")?.toInt()

            val host = SparkHost()
            if (proxy != null) {
                host.ime.getSharedPreferences("getspark_keyboard", Context.MODE_PRIVATE)
                    .edit().putString("proxyUrl", proxy).commit()
            }
            host.open()
            host.awaitWork()
            // The leftover words are joined with single spaces, so "hi there" given as two
            // arguments is typed as one text.
            host.type(args.joinToString(" "))
            println("field:      ${host.text}")
            println("word strip: ${host.strip}")
            println("status:     ${host.status}")
            repeat(asks) {
                host.click(R.id.btn_ask_spark)
                host.awaitWork()
                println("status:     ${host.status}")
                host.pills.forEachIndexed { i, pill -> println("pill ${i + 1}:     $pill") }
            }
            // pick counts from 1, and a pick beyond the number of pills is skipped without output.
            if (pick != null && host.pills.size >= pick) {
                host.tapPill(pick - 1)
                println("field:      ${host.text}")
            }
        }
    }
}
