/*
 * Logs each HTTP exchange as two text blocks through `LogUtils`: one for the request before it is
 * sent, and one for the response or failure after it returns. The request block records the
 * method, URL, protocol, headers and, where it can be read as text, the body. The response block
 * records the status, elapsed time, headers and the decoded body. Bodies are read from copies or
 * clones of buffered data, so the request sent and the response handed back stay unconsumed.
 * Bodies that are binary, use an unknown encoding, or cannot be replayed are left out with a
 * marker line.
 */
package com.quavitec.network.interceptor

import com.quavitec.common.utils.LogUtils
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.promisesBody
import okio.Buffer
import okio.GzipSource

class LogInterceptor : Interceptor {

    /**
     * Header names in this set are logged with a placeholder instead of their value. The field is
     * volatile so reads on network threads see the latest set.
     */
    @Volatile
    private var headersToRedact = emptySet<String>()

    override fun intercept(chain: Interceptor.Chain): Response {

        // 请求参数信息
        val requestStrBuilder = StringBuilder()
        // 返回参数信息
        val responseStrBuilder = StringBuilder()

        val logHeaders = true
        val logBody = true

        val request = chain.request()
        val requestBody = request.body
        val connection = chain.connection()

        val requestStartMessage =
            "--> ${request.method} ${request.url}${if (connection != null) " ${connection.protocol()}" else ""}"
        requestStrBuilder.append("[requestStartMessage]: $requestStartMessage\n")

        if (logHeaders) {
            val headers = request.headers

            // Content-Type and Content-Length can come from the body object rather than the header
            // list. They are added here only when the headers lack them.
            if (requestBody != null) {
                // Force body headers to be included (when available) so their values are known.
                requestBody.contentType()?.let {
                    if (headers["Content-Type"] == null) {
                        requestStrBuilder.append("[Content-Type]: $it\n")
                    }
                }
                if (requestBody.contentLength() != -1L) {
                    if (headers["Content-Length"] == null) {
                        requestStrBuilder.append("[Content-Length]: ${requestBody.contentLength()}\n")
                    }
                }
            }

            requestStrBuilder.append("\n[Headers]\n")
            for (i in 0 until headers.size) {
                logHeader(headers, i, requestStrBuilder)
            }
        }

        // Duplex and one-shot bodies are skipped because writing them into a buffer for logging
        // could use up the only copy of the data before it is sent.
        if (logHeaders) {
            if (!logBody || requestBody == null) {
                requestStrBuilder.append("\n--> END ${request.method}\n")
            } else if (bodyHasUnknownEncoding(request.headers)) {
                requestStrBuilder.append("\n--> END ${request.method} (encoded body omitted)\n")
            } else if (requestBody.isDuplex()) {
                requestStrBuilder.append("\n--> END ${request.method} (duplex request body omitted)\n")
            } else if (requestBody.isOneShot()) {
                requestStrBuilder.append("\n--> END ${request.method} (one-shot body omitted)\n")
            } else {
                // The body is written into a separate buffer, so the request that is sent is not
                // consumed by logging.
                val buffer = Buffer()
                requestBody.writeTo(buffer)
                val charset =
                    requestBody.contentType()?.charset(UTF_8) ?: UTF_8

                requestStrBuilder.append("\n")

                if (buffer.isProbablyUtf8()) {
                    // For text bodies over 200 bytes, the first three lines are read from a copy.
                    // If they contain "Content-Disposition", as a multipart part header does, only
                    // those lines are logged instead of the whole body. For example, a 5000-byte
                    // multipart upload logs just its first part header.
                    if (buffer.size > 200) {
                        val copyBuffer = buffer.copy()
                        var header = copyBuffer.readUtf8Line()
                        header = "$header ${copyBuffer.readUtf8Line()}"
                        header = "$header ${copyBuffer.readUtf8Line()}"
                        if (header?.contains("Content-Disposition") == true) {
                            requestStrBuilder.append("[Request-Body]: $header\n")
                        } else {
                            requestStrBuilder.append("[Request-Body]: ${buffer.readString(charset)}\n")
                        }
                    } else {
                        requestStrBuilder.append("[Request-Body]: ${buffer.readString(charset)}\n")
                    }
                    requestStrBuilder.append("\n--> END ${request.method} (${requestBody.contentLength()}-byte body)\n")
                } else {
                    requestStrBuilder.append("\n--> END ${request.method} (binary ${requestBody.contentLength()}-byte body omitted)\n")
                }
            }
        }
        LogUtils.i("[LogInterceptor]", "[intercept]: request \n$requestStrBuilder")

        val startNs = System.nanoTime()
        val response: Response
        // A failure from the rest of the chain is logged with the URL and then rethrown unchanged,
        // so callers still see the original exception.
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            responseStrBuilder.append("\n<-- HTTP FAILED: ${request.url}$e\n")

            LogUtils.i("[LogInterceptor]", "[intercept]: request error \n$responseStrBuilder")
            throw e
        }

        // The elapsed time covers only `chain.proceed`, not the logging of the request before it.
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        // Assumes the response carries a body; a null body throws `NullPointerException`.
        val responseBody = response.body!!
        val contentLength = responseBody.contentLength()
        val bodySize = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
        responseStrBuilder.append("[responseStartMessage]: <-- ${response.code}${if (response.message.isEmpty()) "" else ' ' + response.message} ${response.request.url} (${tookMs}ms${if (!logHeaders) ", $bodySize body" else ""})\n")

        if (logHeaders) {
            val headers = response.headers

            responseStrBuilder.append("\n[Headers]\n")
            for (i in 0 until headers.size) {
                logHeader(headers, i, responseStrBuilder)
            }

            if (!logBody || !response.promisesBody()) {
                responseStrBuilder.append("\n<-- END HTTP\n")
            } else if (bodyHasUnknownEncoding(response.headers)) {
                responseStrBuilder.append("\n<-- END HTTP (encoded body omitted)\n")
            } else {
                val source = responseBody.source()
                // Buffers the whole body into the source's buffer without consuming it, so the
                // caller can still read the full response later.
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                var buffer = source.buffer

                var gzippedLength: Long? = null
                // A gzip body is decompressed from a clone into a new buffer for logging. The
                // compressed size is kept for the end line, and the original buffered bytes stay
                // intact.
                if ("gzip".equals(headers["Content-Encoding"], ignoreCase = true)) {
                    gzippedLength = buffer.size
                    GzipSource(buffer.clone()).use { gzippedResponseBody ->
                        buffer = Buffer()
                        buffer.writeAll(gzippedResponseBody)
                    }
                }

                val charset =
                    responseBody.contentType()?.charset(UTF_8) ?: UTF_8

                // Non-text content ends the block early and returns the response without logging
                // the body.
                if (!buffer.isProbablyUtf8()) {
                    responseStrBuilder.append("\n<-- END HTTP (binary ${buffer.size}-byte body omitted\n")

                    LogUtils.i("[LogInterceptor]", "[intercept]: response \n$responseStrBuilder")
                    return response
                }

                // The body text is skipped only when the declared length is exactly zero. An
                // unknown length (-1) is still logged, read from a clone so the buffer is left
                // whole.
                if (contentLength != 0L) {
                    val readString = buffer.clone().readString(charset)
                    responseStrBuilder.append("\n[Response-Body]: ${readString}\n")
                }

                // For a gzip response, both sizes are reported. For example, 1200 decoded bytes
                // from 300 compressed bytes print as "1200-byte, 300-gzipped-byte body".
                if (gzippedLength != null) {
                    responseStrBuilder.append("\n<-- END HTTP (${buffer.size}-byte, $gzippedLength-gzipped-byte body)\n")
                } else {
                    responseStrBuilder.append("\n<-- END HTTP (${buffer.size}-byte body)\n")
                }
            }
        }

        LogUtils.i("[LogInterceptor]", "[intercept]: response \n$responseStrBuilder")

        return response
    }

    private fun logHeader(headers: Headers, i: Int, strBuilder: java.lang.StringBuilder? = null) {
        // The header name is matched case-sensitively against the redaction set.
        val value = if (headersToRedact.contains(headers.name(i))) "██" else headers.value(i)
        strBuilder?.append("[${headers.name(i)}]: $value\n")
    }

    /**
     * A missing Content-Encoding header counts as known. Only values other than "identity" or
     * "gzip", compared without regard to case, cause the body to be omitted.
     */
    private fun bodyHasUnknownEncoding(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"] ?: return false
        return !contentEncoding.equals(
            "identity",
            ignoreCase = true
        ) && !contentEncoding.equals("gzip", ignoreCase = true)

    }

}
