/*
 * Checks that one request writes two entries under the "[LogInterceptor]" tag, request then
 * response, each with its start line, headers and body.
 */
package com.quavitec.network

import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class LogInterceptorTest : NetTestBase() {
    @Test
    fun requestAndResponseAreLoggedWithHeadersAndBodies() = runBlocking {
        wire()

        repository.requestByBody(api::body, mapOf("name" to "Ada"), Echo::class.java).single()

        // Destructuring takes the first two entries and throws if fewer were logged.
        val (request, response) = ShadowLog.getLogsForTag("[LogInterceptor]").map { it.msg }
        // The map body is logged as JSON, with an application/json content type.
        assertTrue(request, request.contains("--> POST ${server.url("/echo")}") && request.contains("[Content-Type]: application/json"))
        assertTrue(request, request.contains("""[Request-Body]: {"name":"Ada"}"""))
        assertTrue(response, response.contains("<-- 200") && response.contains("[Content-Length]: "))
        assertTrue(response, response.contains("""[Response-Body]: {"code":200,"msg":"ok","data":{"method":"POST""""))
    }
}
