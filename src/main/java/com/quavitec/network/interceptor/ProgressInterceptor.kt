/*
 * Rewrites each OkHttp call so that the request and response bodies can report progress keyed by
 * the request URL. Before the call goes on, the URL string is stored as the request's tag in two
 * ways: by reflection into the original request's tag map, and on a rebuilt copy of the request. A
 * GET response with a body gets that body wrapped in ProgressResponseBody. A POST request with a
 * body is sent with that body wrapped in ProgressRequestBody. Other methods pass through
 * unchanged. A GET whose chain call throws returns a built response in place of the exception.
 */
package com.quavitec.network.interceptor

import com.quavitec.common.utils.LogUtils
import com.quavitec.network.ProgressRequestBody
import com.quavitec.network.ProgressResponseBody
import com.quavitec.network.config.OkHttpConfig
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class ProgressInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // A failure while rewriting the tag is only logged. The request still goes ahead, with the
        // URL tag set below.
        try {
            changeOriginalRequestTag(originalRequest)
        } catch (e: Exception) {
            LogUtils.e("[ProgressInterceptor]", "[intercept]: change original request tag error", e)
        }
        LogUtils.e(
            "[ProgressInterceptor]",
            "[intercept]: original request method ${originalRequest.method} " +
                "url ${originalRequest.url} tag ${originalRequest.tag()}"
        )
        LogUtils.e("[ProgressInterceptor]", "[intercept]: thread ${Thread.currentThread().name}")
        // The rebuilt request carries the URL string as its untyped tag, the same string that is
        // handed to both progress bodies.
        val request = originalRequest.newBuilder()
            .tag(originalRequest.url.toString())
            .build()
        // Matching is case-insensitive and uses Locale.ROOT, so a method such as "get" still takes
        // the GET branch whatever the default locale.
        when (request.method.uppercase(Locale.ROOT)) {
            "GET" -> {
                val response = try {
                    chain.proceed(request)
                } catch (t: Throwable) {
                    LogUtils.e("[ProgressInterceptor]", "[intercept]: exception ", t)
                    // Any Throwable from the rest of the chain becomes a response with code 0 and
                    // a JSON body, so callers of a GET see a Response rather than an exception; it
                    // carries originalRequest, not the retagged copy.
                    return Response.Builder()
                        .code(0)
                        .request(originalRequest)
                        .protocol(Protocol.HTTP_1_1)
                        .message("Socket time out")
                        .body(
                            "{\"msg\":\"Socket time out\", \"code\":\"404\"}"
                                .toResponseBody(OkHttpConfig.json)
                        )
                        .build()
                }
                // A response without a body is returned as is; otherwise only the body is swapped,
                // and the status and headers are kept.
                return response.body?.let {
                    response.newBuilder()
                        .body(ProgressResponseBody(it, request.url.toString()))
                        .build()
                } ?: response
            }
            "POST" -> {
                return try {
                    // A POST without a body proceeds unchanged; with a body, the request is
                    // rebuilt with the same method so that only the body is wrapped.
                    request.body?.let {
                        chain.proceed(
                            request.newBuilder()
                                .method(
                                    request.method,
                                    ProgressRequestBody(it, request.url.toString())
                                )
                                .build()
                        )
                    } ?: chain.proceed(request)
                } catch (e: Exception) {
                    throw e
                }
            }
            else -> {
                return try {
                    chain.proceed(request)
                } catch (e: Exception) {
                    throw e
                }
            }
        }
    }

    /**
     * Uses the request's own URL string as the tag value.
     */
    private fun changeOriginalRequestTag(originalRequest: Request) {
        changeOriginalRequestTag(originalRequest, originalRequest.url.toString())
    }

    /**
     * Puts [tag] under the Object key of the request's internal tags map via reflection.
     */
    @Throws(Exception::class)
    private fun changeOriginalRequestTag(originalRequest: Request, tag: String) {
        // The map changes only when Request has a field named "tags" whose value's runtime class
        // is named UnmodifiableMap and holds a field "m", the wrapped map. If these names don't
        // match, nothing is written and no error is raised.
        val fields = originalRequest.javaClass.declaredFields
        for (field in fields) {
            if (field.name == "tags") {
                field.isAccessible = true
                val tagsUnmodifiableMap = field.get(originalRequest)
                if (tagsUnmodifiableMap.javaClass.simpleName == "UnmodifiableMap") {
                    val unmodifiableMapDeclaredFields = tagsUnmodifiableMap.javaClass.declaredFields
                    for (unmodifiableMapField in unmodifiableMapDeclaredFields) {
                        if (unmodifiableMapField.name == "m") {
                            unmodifiableMapField.isAccessible = true
                            val map = unmodifiableMapField.get(tagsUnmodifiableMap)
                            // put is looked up on the Map interface so that invoke works on
                            // whatever concrete map sits inside the wrapper; the key is the Class
                            // object for Object, which the later log reads back through tag().
                            val put = Map::class.java.getMethod("put", Object::class.java, Object::class.java)
                            put.invoke(map, Object::class.java, tag)
                        }
                    }
                }
            }
        }
    }
}
