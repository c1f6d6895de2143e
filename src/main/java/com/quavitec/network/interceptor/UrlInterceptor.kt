/*
 * Sends each request to a base URL taken from OkHttpClient.baseUrlList, keeping the original path,
 * query and user info. A "modify" header equal to "false" skips the rewrite. The "url" header
 * picks a list entry by flag; without it, the flagless entry with the newest savedTime is used.
 * Host and port are cut from the base URL string, and the "url" header is removed before sending.
 */
package com.quavitec.network.interceptor

import com.quavitec.common.utils.LogUtils
import com.quavitec.network.OkHttpClient
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

class UrlInterceptor : Interceptor {

    init {
        LogUtils.e(TAG, "[init]: ")
    }

    companion object {
        private const val TAG = "[UrlInterceptor]"

        const val KEY_HEADER_URL_FLAG = "url"
        const val KEY_NEED_MODIFY: String = "modify"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val urlFlag = chain.request().header(KEY_HEADER_URL_FLAG)
        val needModify = chain.request().header(KEY_NEED_MODIFY)
        LogUtils.e(TAG, "[intercept]: header $urlFlag modify $needModify")
        // "False" in any case skips the rewrite, and the request keeps its "modify" header.
        if (!needModify.isNullOrEmpty() && needModify.equals("false", true)) {
            return chain.proceed(chain.request())
        }
        val srcHttpUrl = chain.request().url
        LogUtils.e(TAG, "[intercept]: src http url $srcHttpUrl ${srcHttpUrl.querySize}")
        val newBaseUrl = findOptimalBaseUrl(urlFlag)
        LogUtils.e(TAG, "[intercept]: new base url $newBaseUrl")
        val destHttpUrlBuilder = HttpUrl.Builder()
        // The scheme comes from the base URL prefix, or else from the original request.
        if (newBaseUrl.startsWith("http://")) {
            destHttpUrlBuilder.scheme("http")
        } else if (newBaseUrl.startsWith("https://")) {
            destHttpUrlBuilder.scheme("https")
        } else {
            destHttpUrlBuilder.scheme(srcHttpUrl.scheme)
        }
        destHttpUrlBuilder.host(
            newBaseUrl.substring(
                newBaseUrl.indexOf("//") + 2,
                newBaseUrl.lastIndexOf(":")
            )
        )
        destHttpUrlBuilder.port(
            newBaseUrl.substring(
                newBaseUrl.lastIndexOf(":") + 1,
                newBaseUrl.lastIndexOf("/")
            ).toInt()
        )
        if (srcHttpUrl.querySize != 0) {
            // Names and values are copied decoded and encoded again by addQueryParameter, in their
            // original order, with repeats kept.
            repeat(srcHttpUrl.querySize) {
                LogUtils.e(
                    TAG, "[intercept]: query parameter name ${srcHttpUrl.queryParameterName(it)} " +
                        srcHttpUrl.queryParameterValue(it)
                )
                destHttpUrlBuilder.addQueryParameter(
                    srcHttpUrl.queryParameterName(it),
                    srcHttpUrl.queryParameterValue(it)
                )
            }
        }
        // The encoded forms are copied so that already-escaped characters are not escaped twice.
        destHttpUrlBuilder.encodedUsername(srcHttpUrl.encodedUsername)
            .encodedPassword(srcHttpUrl.encodedPassword)
            .encodedPath(srcHttpUrl.encodedPath)
        val destHttpUrl = destHttpUrlBuilder.build()
        LogUtils.e(
            TAG,
            "[intercept]: result scheme ${destHttpUrl.scheme} host ${destHttpUrl.host} " +
                "port ${destHttpUrl.port} $destHttpUrl"
        )
        // Only the "url" header is stripped; the "modify" header is still sent.
        val newRequest = chain.request().newBuilder()
            .removeHeader(KEY_HEADER_URL_FLAG)
            .url(destHttpUrl)
            .build()
        return chain.proceed(newRequest)
    }

    /**
     * 使用baseUrlBean中最新访问的, 即savedTime中最新的
     */
    private fun findOptimalBaseUrl(flag: String? = null): String {
        // Example: entries (null, 100), ("a", 300), (null, 200) give index 2 with no flag, and
        // flagIndex 1 for flag "a". On equal savedTime the earlier entry wins. A flag that matches
        // no entry leaves both indices at -1, and the list lookup then fails.
        var time = 0L
        var index = -1
        var flagIndex = -1
        OkHttpClient.baseUrlList.forEachIndexed { i, it ->
            if (flag == null && it.flag == null) {
                if (time == 0L) {
                    time = it.savedTime
                    index = i
                } else {
                    if (time < it.savedTime) {
                        time = it.savedTime
                        index = i
                    }
                }
            }
            if (flag != null && it.flag != null) {
                if (flag == it.flag && flagIndex == -1) {
                    flagIndex = i
                }
            }
        }
        return if (flagIndex == -1) {
            OkHttpClient.baseUrlList[index].baseUrl
        } else {
            OkHttpClient.baseUrlList[flagIndex].baseUrl
        }
    }
}
