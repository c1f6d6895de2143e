/*
 * Holds a raw base URL with a saved timestamp, an optional flag and an HTTPS preference, and
 * builds a normalized URL each time baseUrl is read. The raw string stays private and unchanged,
 * so toString, equals and hashCode all work on the unnormalized value.
 */
package com.quavitec.network.bean

/**
 * 描述：域名结构
 */
data class UrlBean(
    private val baseUrl_: String,
    var savedTime: Long,
    val flag: String?,
    var isHttps: Boolean = false
) {

    /**
     * Same as the primary constructor but with flag always null.
     */
    constructor(baseUrl: String, savedTime: Long, isHttps: Boolean) : this(
        baseUrl_ = baseUrl,
        savedTime = savedTime,

        flag = null,
        isHttps = isHttps
    )

    val baseUrl: String get() {
        // The empty check runs on every read rather than at construction, so an empty bean can be
        // created but throws here.
        if (baseUrl_.isEmpty()) throw IllegalArgumentException("base url must not be empty")
        val baseUrl = when {
            baseUrl_.startsWith("http://") || baseUrl_.startsWith("https://") -> baseUrl_

            !isHttps && !baseUrl_.startsWith("http://") -> {
                "http://$baseUrl_"
            }

            isHttps && !baseUrl_.startsWith("https://") -> {
                "https://$baseUrl_"
            }

            else -> baseUrl_
        }
        return if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
    }

    fun getSavedTimeStr(): String {
        return savedTime.toString()
    }

    override fun toString(): String {
        return "\nUrlBean(baseUrl_='$baseUrl_', savedTime=${getSavedTimeStr()}, flag=$flag, isHttps=$isHttps)\n"
    }

    // savedTime is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UrlBean

        if (baseUrl_ != other.baseUrl_) return false
        if (flag != other.flag) return false
        if (isHttps != other.isHttps) return false

        return true
    }

    /**
     * Combines the same three fields that equals compares, so equal beans get equal hashes.
     */
    override fun hashCode(): Int {
        var result = baseUrl_.hashCode()
        result = 31 * result + (flag?.hashCode() ?: 0)
        result = 31 * result + isHttps.hashCode()
        return result
    }

}
