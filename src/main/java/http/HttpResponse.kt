/*
 * Holds the connection of one request; connection and getResponseCode throw
 * UninitializedPropertyAccessException until connect has been called.
 */
package http

import request.HttpRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HttpResponse {
    lateinit var connection: HttpURLConnection
        private set

    // Connects to the request's url; redirects are left to the caller
    @Throws(IOException::class)
    fun connect(request: HttpRequest) {
        val opened = URL(request.url).openConnection() as HttpURLConnection
        opened.instanceFollowRedirects = false
        opened.connect()
        // Assigned only after connect succeeds, so a failed connect leaves it unset.
        connection = opened
    }

    @Throws(IOException::class)
    fun getResponseCode(): Int = connection.responseCode
}
