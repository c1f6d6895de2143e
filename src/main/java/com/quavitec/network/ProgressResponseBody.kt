/*
 * Reports download progress for an OkHttp response body by wrapping its source. `source()` returns
 * a buffered, counting `ForwardingSource` that adds up the bytes read and works out a whole
 * percentage. It passes each changed value to the callback that `OkHttpClient.ClientHolder` holds
 * under `urlKey`, and removes that callback once progress reaches 100.
 */
package com.quavitec.network

import com.quavitec.common.utils.LogUtils

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(internal val responseBody: ResponseBody, internal val urlKey: String) : ResponseBody() {
    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    private var bufferedSource: BufferedSource? = null
    override fun source(): BufferedSource {
        // The wrapped source is created once, so every caller reads through the same counters.
        if(bufferedSource == null) {
            bufferedSource = convertSource(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    // wraps the source to report download progress to the callback registered for urlKey
    private fun convertSource(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead = 0L
            var contentLength = 0L
            var lastProgress = 0
            override fun read(sink: Buffer, byteCount: Long): Long {
                // Zero means the length has not been fetched yet, so it is read from the wrapped
                // body.
                if(contentLength == 0L) {
                    contentLength = responseBody.contentLength()
                }
                val bytesRead = super.read(sink, byteCount)
                // A return of -1 marks the end of the stream and is not added to the total.
                if (bytesRead != -1L) {
                    totalBytesRead += bytesRead
                }
                LogUtils.e("[ProgressResponseBody]", "[read]: total read bytes $totalBytesRead $contentLength ${(totalBytesRead * 100f / contentLength)}")
                // For example, 3000 of 12000 bytes read gives 25.0. An unknown length (-1) gives
                // no percentage; the end of the stream then counts as 100.
                val progress = if (contentLength > 0) totalBytesRead * 100.0 / contentLength else if (bytesRead == -1L) 100.0 else 0.0
                if (lastProgress != progress.toInt()) {
                    OkHttpClient.ClientHolder.getProgressCallback(urlKey)?.onChanged(progress.toInt())
                }
                lastProgress = progress.toInt()
                // This check runs after the callback, so a listener still receives 100 before it
                // is removed.
                if(progress >= 100.0) {
                    lastProgress = 0
                    OkHttpClient.ClientHolder.removeProgressCallback(urlKey)
                }
                return bytesRead
            }
        }
    }
}
