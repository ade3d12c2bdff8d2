/*
 * A shared singleton whose newResponse returns a fresh HttpResponse on each call.
 */
package net

import http.HttpResponse

class HttpClient private constructor() {
    // A response not yet connected
    fun newResponse(): HttpResponse = HttpResponse()

    companion object {
        @JvmField
        val instance = HttpClient()
    }
}
