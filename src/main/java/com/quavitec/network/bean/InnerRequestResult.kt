/*
 * Holds a request state and message, with optional data.
 */
package com.quavitec.network.bean

data class InnerRequestResult<T>(
    val requestState: RequestState,val msg: String,
    val data: T? = null)
