/*
 * Drives the Ask Spark and Clear buttons of SparkIme against a local HTTP server that records
 * every request and replies with a status and body chosen by the test. Each test calls ask, which
 * sets that reply, points the keyboard's proxyUrl preference at the server, opens a field and
 * clicks the button. awaitWork then lets the background call and the UI update it posts finish
 * before the status line and pills are read. Each test instance owns its server and request list,
 * and stop shuts the server down after every test.
 */
package com.calvetra.app.keyboard

import android.content.Context
import com.calvetra.app.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AskSparkTest {
    private val host = SparkHost()
    /**
     * Filled by the server handler, one entry per request, pairing the two checked headers (null
     * when a header is absent) with the parsed JSON body.
     */
    private val requests = mutableListOf<Pair<Map<String, String?>, JSONObject>>()
    /**
     * Status code and body the server sends back next; ask replaces it before every click.
     */
    private var answer = 200 to ""
    /**
     * Port 0 lets the system pick a free port, which ask reads back through server.address.port;
     * the handler is registered at the root, so the /ai path in proxyUrl still reaches it.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val headers = listOf("x-app-secret", "x-device-id").associateWith { exchange.requestHeaders.getFirst(it) }
            requests += headers to JSONObject(exchange.requestBody.readBytes().decodeToString())
            val body = answer.second.toByteArray()
            exchange.sendResponseHeaders(answer.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun ask(draft: String, code: Int, content: String) {
        val message = JSONObject().put("message", JSONObject().put("content", content))
        // The reply takes the chat-completions shape, where choices[0].message.content carries the
        // text that holds the suggestions JSON.
        answer = code to JSONObject().put("choices", JSONArray().put(message)).toString()
        host.ime.getSharedPreferences("getspark_keyboard", Context.MODE_PRIVATE).edit()
            .putString("proxyUrl", "http://127.0.0.1:${server.address.port}/ai").commit()
        // The caret is put at 3, not at the end, yet the first test finds the whole draft in the
        // request, so the draft is not cut at the caret.
        host.open(draft, configure = { setSelection(3) })
        host.click(R.id.btn_ask_spark)
    }

    @Test
    fun askSparkShowsOnePillPerRewriteAndTappingOneReplacesTheDraft() {
        // The content has prose before the JSON and a whitespace-only suggestion; the expected
        // pills show that the prose is skipped and the blank entry dropped, which leaves two
        // pills.
        ask("hey want coffee", 200, "Sure! {\"suggestions\": [\"Coffee, you and me?\", \" \", \"Coffee date?\"]}")
        // Read before awaitWork, while the answer is still pending.
        assertEquals("Rewriting…", host.status)
        host.awaitWork()
        assertEquals("⚡ Tap a version to replace your draft", host.status)
        assertEquals(listOf("Coffee, you and me?", "Coffee date?"), host.pills)

        val (headers, payload) = requests.single()
        assertEquals("YOUR_APP_SECRET", headers["x-app-secret"])
        assertTrue(headers["x-device-id"]!!.isNotEmpty())
        assertEquals(false, payload.getBoolean("is_pro"))
        // The second message carries the draft, set between newlines.
        assertTrue(payload.getJSONArray("messages").getJSONObject(1).getString("content").contains("\nhey want coffee\n"))

        // Index 1 is the second pill; tapping it replaces the whole draft, not just the word
        // before the caret.
        host.tapPill(1)
        assertEquals("Coffee date?", host.text)
        assertEquals(emptyList<String>(), host.pills)
        assertEquals("⚡ Type your draft, then tap Ask Spark to improve it", host.status)
    }

    @Test
    fun askSparkShowsTheLimitErrorsAndAnswersWithoutIdeas() {
        // Each row gives an HTTP status, the reply content and the expected status line: 429 and
        // other errors get different messages, and a 200 whose suggestions can't be parsed or are
        // empty counts as no ideas.
        for ((code, content, status) in listOf(
            Triple(429, "", "Daily limit — upgrade in app"),
            Triple(500, "", "AI error (500)"),
            Triple(200, "no json here", "No ideas — try again"),
            Triple(200, "{\"suggestions\": []}", "No ideas — try again"),
        )) {
            ask("hey want coffee", code, content)
            host.awaitWork()
            assertEquals(status, host.status)
            assertEquals(emptyList<String>(), host.pills)
        }
    }

    @Test
    fun askSparkOnAnEmptyFieldAsksForADraftAndSendsNothing() {
        // A whitespace-only draft counts as empty, so no request reaches the server.
        ask("   ", 200, "{\"suggestions\": [\"Hi\"]}")
        host.awaitWork()
        assertEquals("Type your draft first, then tap ⚡", host.status)
        assertEquals(0, requests.size)
    }

    @Test
    fun clearRemovesThePillsAndResetsTheStatusLine() {
        ask("hey want coffee", 200, "{\"suggestions\": [\"Coffee date?\"]}")
        host.awaitWork()
        host.click(R.id.btn_clear)
        assertEquals(emptyList<String>(), host.pills)
        assertEquals("⚡ Type your draft, then tap Ask Spark to improve it", host.status)
    }
}
