package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Captures a map of form fields and a suspend request, and returns a closure that makes the call
 * each time it is invoked.
 */
private fun requestByFormDataMapLambda(
    requestMethod: suspend (Map<String, Any>) -> Response<ResponseBody>,
    formData: Map<String, Any>
): suspend () -> Response<ResponseBody> {
    return { requestMethod(formData) }
}
