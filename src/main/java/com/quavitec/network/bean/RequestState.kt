/*
 * Lists the request outcomes, each with a numeric code.
 */
package com.quavitec.network.bean

enum class RequestState(val code: Int) {
    SUCCESS(200),
    ERROR_COMMON(499),
    ERROR_QUERY_MAP(491),
    ERROR_TOKEN_REQUEST_FAILED(492),
    ERROR_NEED_SKIP_LOGIN(493),
    ERROR_INVALID_TOKEN(401),
    ERROR_OTHER(500),
    ERROR_NOT_CONNECT(999),
    UNKNOWN(432);

    /**
     * The message comes from a chain of equality checks. `ERROR_COMMON`, `ERROR_OTHER`,
     * `ERROR_INVALID_TOKEN` and `UNKNOWN` all fall through to an empty string.
     */
    val msg: String get() {
        if (this == SUCCESS) return "Request Success"
        if (this == ERROR_COMMON) return ""
        if (this == ERROR_QUERY_MAP) return "Query map need changed like Map<String, @JvmSuppressWildcards Any> in api service"
        if (this == ERROR_TOKEN_REQUEST_FAILED) return "Token request failed"
        if (this == ERROR_NEED_SKIP_LOGIN) return "Need re-login because skip login is null"
        if (this == ERROR_NOT_CONNECT) return "Network is not connect"
        if(this == ERROR_OTHER) return ""
        return ""
    }
}
