package com.quavitec.network.interceptor

import java.io.EOFException
import okio.Buffer

/**
 * Whether the buffer likely holds text: its first code points are UTF-8 and none is a control
 * character other than whitespace.
 */
internal fun Buffer.isProbablyUtf8(): Boolean {
    val prefix = Buffer()
    copyTo(prefix, 0, minOf(size, 64L))
    return try {
        var checked = 0
        var text = true
        while (text && checked < 16 && !prefix.exhausted()) {
            val codePoint = prefix.readUtf8CodePoint()
            text = !Character.isISOControl(codePoint) || Character.isWhitespace(codePoint)
            checked++
        }
        text
    } catch (e: EOFException) {
        false
    }
}
