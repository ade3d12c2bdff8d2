/*
 * Runs a local JDK HttpServer and checks CommonUtils.followRedirects against it: chained redirects
 * end at the first plain response and rewrite the request's url, while a missing Location or an
 * endless loop fails.
 */
package app.util

import com.sun.net.httpserver.HttpServer
import http.HttpResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import request.HttpRequest
import java.net.InetSocketAddress

class RedirectsTest {
    // /to/<path> redirects there with the given status; /nowhere redirects with no Location; /loop forever
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            when {
                path.startsWith("/to/") -> {
                    // "/to/301/to/308/done" splits into 301 and "to/308/done", so the first hop
                    // redirects with 301 to "/to/308/done", and the next with 308 to "/done".
                    val (code, next) = path.removePrefix("/to/").split("/", limit = 2)
                    exchange.responseHeaders.add("Location", base + "/" + next)
                    exchange.sendResponseHeaders(code.toInt(), -1)
                }
                path == "/nowhere" -> exchange.sendResponseHeaders(302, -1)
                path == "/loop" -> {
                    exchange.responseHeaders.add("Location", "$base/loop")
                    exchange.sendResponseHeaders(307, -1)
                }
                else -> exchange.sendResponseHeaders(200, -1)
            }
            exchange.close()
        }
        start()
    }
    /**
     * Declared after server, so it is set only once the server has started; the handler reads it
     * only when a request arrives.
     */
    private val base: String = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun follow(request: HttpRequest) =
        CommonUtils.followRedirects(HttpResponse().apply { connect(request) }, request)

    @Test
    fun redirectsAreFollowedToTheFirstPlainResponse() {
        val request = HttpRequest("$base/to/301/to/308/done")
        val response = follow(request)
        assertEquals(200, response.getResponseCode())
        assertEquals("$base/done", request.url)
        // Both the request's url and the final connection name /done, so the request was rewritten
        // in place.
        assertEquals("$base/done", response.connection.url.toString())
    }

    @Test
    fun missingLocationAndEndlessRedirectsAreRefused() {
        assertEquals("Location is null", runCatching { follow(HttpRequest("$base/nowhere")) }.exceptionOrNull()?.message)
        val thrown = runCatching { follow(HttpRequest("$base/loop")) }.exceptionOrNull()
        assertEquals(IllegalAccessException::class.java, thrown?.javaClass)
        assertEquals("Max redirection done", thrown?.message)
    }
}
