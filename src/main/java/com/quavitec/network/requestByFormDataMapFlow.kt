/*
 * Binds a map of form fields to a suspend request function, deferring the call until the returned
 * closure is invoked.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

private fun requestByFormDataMapFlow(
    requestMethod: suspend (Map<String, Any>) -> Response<ResponseBody>,
    formData: Map<String, Any>
): suspend () -> Response<ResponseBody> {
    return { requestMethod(formData) }
}
