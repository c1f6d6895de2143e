/*
 * Reports upload progress for an OkHttp request body by wrapping the sink it writes into.
 * `writeTo` sends the wrapped body's bytes through a counting `ForwardingSink` and then flushes.
 * The sink turns the running byte total into a whole percentage and passes each new value to the
 * callback that `OkHttpClient.ClientHolder` holds under `urlKey`. It drops that callback once the
 * total reaches exactly 100 percent.
 */
package com.quavitec.network

import com.quavitec.common.utils.LogUtils

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

class ProgressRequestBody(private val requestBody: RequestBody, internal val urlKey: String) : RequestBody() {
    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    private var bufferedSink:BufferedSink? = null
    /**
     * The counting sink is built on the first call and reused after that, so its byte totals carry
     * over between calls. Flushing pushes the last buffered bytes through the counter, so the
     * final percentage gets reported.
     */
    override fun writeTo(sink: BufferedSink) {
        if(bufferedSink == null) {
            bufferedSink = this.sink(sink).buffer()
        }
        requestBody.writeTo(bufferedSink!!)
        // push the buffered bytes through to the underlying sink
        bufferedSink!!.flush()
    }

    /**
     * Returning true tells OkHttp that this body must not be written a second time.
     */
    override fun isOneShot(): Boolean {
        return true
    }

    // wraps the sink to report upload progress to the callback registered for urlKey
    private fun sink(sink: Sink): Sink {
        return object : ForwardingSink(sink) {
            var totalBytesWrite = 0L
            var contentLength = 0L

            var lastProgress = 0
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source,byteCount)
                // Zero means the length has not been read yet, so it is fetched from the wrapped
                // body on the first write.
                if(contentLength == 0L) {
                    contentLength = contentLength()
                }
                totalBytesWrite += byteCount
                LogUtils.e("[ProgressRequestBody]", "[write]: total write bytes $totalBytesWrite content length $contentLength ${(totalBytesWrite * 100f / contentLength)}")
                val progress = totalBytesWrite * 100.0 / contentLength
                // The callback fires only when the whole percentage changes. For example, a write
                // of 250 bytes out of 1000 gives 25.0, and 25 is sent only if the last value was
                // not already 25.
                if (lastProgress != progress.toInt()) {
                    OkHttpClient.ClientHolder.getProgressCallback(urlKey)?.onChanged(progress.toInt())
                }
                lastProgress = progress.toInt()
                // when is 100 then need remove callback
                if (progress == 100.0) {
                    // Resetting to 0 lets a later write of this same body report from the start
                    // again.
                    lastProgress = 0
                    OkHttpClient.ClientHolder.removeProgressCallback(urlKey)
                }
            }
        }
    }
}
