package com.quavitec.network.bean

/**
 * Pairs a RequestState with a message; data defaults to null.
 */
internal data class InnerRequestResult<T>(
    val requestState: RequestState,val msg: String,
    val data: T? = null)
