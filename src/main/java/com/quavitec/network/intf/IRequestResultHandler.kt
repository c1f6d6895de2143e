/*
 * Contract for turning a raw response string into a typed InnerRequestResult, or into a
 * RequestProcessResult carrying an IOException.
 */
package com.quavitec.network.intf

import com.quavitec.network.bean.InnerRequestResult
import com.quavitec.network.bean.RequestProcessResult

import java.io.IOException

interface IRequestResultHandler {
    fun <T> handleResult(resultStr: String, resultClass: Class<T>): InnerRequestResult<T>

    fun handleProcessResult(resultStr: String): RequestProcessResult<IOException>
}
