/*
 * Represents either successful data or a failure result.
 */
package com.quavitec.network.bean

sealed class RequestResult<out T> {
    data class Success<out T>(val data: T): RequestResult<T>()
    data class Error(val requestFailedResult: RequestFailedResult): RequestResult<Nothing>()
}
