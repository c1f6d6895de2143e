/*
 * Holds an immutable network setup that is made only through `Builder`: the OkHttp client, a
 * result handler, and an optional token-refresh hook paired with a login-redirect hook. The
 * builder fields are copied into read-only properties once, at construction. `currentBaseUrl` is
 * not stored here. Each read fetches the main base URL from `ClientHolder`, so it follows later
 * changes there. `reSetCookieJar` uses that URL to write cookies back into the client's jar.
 */
package com.quavitec.network.config

import com.quavitec.network.handleBaseUrl
import com.quavitec.network.intf.IRequestResultHandler
import com.quavitec.network.intf.ISkipToLogin
import com.quavitec.network.intf.ITokenRequest
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

class OkHttpConfig private constructor(builder: Builder) {
    val okHttpClient: OkHttpClient?
    val requestResultHandler: IRequestResultHandler?
    val tokenRequest: ITokenRequest?
    val skipToLogin: ISkipToLogin?

    init {
        okHttpClient = builder.httpClient
        requestResultHandler = builder.requestResultHandler
        tokenRequest = builder.tokenRequest
        skipToLogin = builder.skipToLogin
    }

    /**
     * The main base URL in use, or an empty string before one is loaded.
     */
    val currentBaseUrl: String
        get() = com.quavitec.network.OkHttpClient.ClientHolder.mainBaseUrl?.baseUrl.orEmpty()

    /**
     * Puts the cookies back into the client's cookie jar for the current base URL.
     */
    fun reSetCookieJar(cookies: List<Cookie>) {
        // Does nothing when no client was set. Otherwise the cookies are stored under the
        // processed current base URL, and `toHttpUrl` throws if that string is not a valid http or
        // https URL.
        okHttpClient?.cookieJar?.saveFromResponse(currentBaseUrl.handleBaseUrl().toHttpUrl(), cookies)
    }

    companion object{
        const val KEY_PREFERENCE_BASE_URL: String = "BASE_URL"
        /**
         * Shared media type for UTF-8 JSON request bodies.
         */
        val json = "application/json; charset=utf-8".toMediaType()
    }

    class Builder {

        internal var httpClient: OkHttpClient? = null
        internal var requestResultHandler: IRequestResultHandler? = null
        internal var tokenRequest: ITokenRequest? = null
        internal var skipToLogin: ISkipToLogin? = null

        fun setHttpClient(httpClient: OkHttpClient?): Builder {
            // Rejects null with `IllegalStateException`, so a built config that went through this
            // setter always has a client.
            check(httpClient != null) { "http client == null" }
            this.httpClient = httpClient
            return this
        }

        fun setRequestResultHandler(requestResultHandler: IRequestResultHandler?): Builder {
            // Like the client setter, this fails fast with `IllegalStateException` when given
            // null.
            check(requestResultHandler != null) { "can not be null when call this method" }
            this.requestResultHandler = requestResultHandler
            return this
        }

        fun setTokenRequest(tokenRequest: ITokenRequest?): Builder {
            this.tokenRequest = tokenRequest
            return this
        }

        fun setSkipLogin(skipToLogin: ISkipToLogin?): Builder {
            this.skipToLogin = skipToLogin
            return this
        }

        fun build(): OkHttpConfig {
            // Token refresh and login redirect must come as a pair. For example, setting
            // `tokenRequest` while leaving `skipToLogin` null throws `IllegalStateException` here,
            // and leaving both null is allowed.
            check(!(skipToLogin == null && tokenRequest != null || skipToLogin != null && tokenRequest == null)) { "both parameters must be null or non-null" }
            return OkHttpConfig(this)
        }

    }
}
