/*
 * Binds one string to a suspend request function, deferring the call until the returned closure
 * runs.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

private fun requestByFormData1Flow(
    requestMethod: suspend (String) -> Response<ResponseBody>,
    formData: String
): suspend () -> Response<ResponseBody> {
    return { requestMethod(formData) }
}
