/*
 * Holds a token validity flag, a retry flag, an optional exception and a message.
 */
package com.quavitec.network.bean

import java.io.IOException

data class RequestProcessResult<T: IOException>(
    val tokenValid: Boolean, val retry: Boolean = false, val exception: T? = null,val msg: String? = null)
