package com.quavitec.user.manager

import com.bdtd.datastore.DataStoreUtils
import com.google.gson.Gson
import com.quavitec.network.intf.ITokenRequest

/**
 * Keeps the app's token through DataStoreUtils and the flags of a running token request.
 */
class TokenManager private constructor() {
    enum class TokenRequestResult {
        DEFAULT,
        SUCCESS,
        FAILED
    }

    data class TokenBean(val token: String, val tokenValidStartTime: Long, val tokenValidTime: Long)

    private val gson = Gson()

    @Volatile
    private var requesting = false

    @Volatile
    private var requestResult = TokenRequestResult.DEFAULT

    /**
     * The app's ITokenRequest, handed in with the config.
     */
    internal var tokenRequest: ITokenRequest? = null

    fun getTokenRequesting(): Boolean = requesting

    fun setTokenRequesting(tokenRequesting: Boolean) {
        requesting = tokenRequesting
    }

    fun getTokenRequestResult(): TokenRequestResult = requestResult

    fun setTokenRequestResult(tokenRequestResult: TokenRequestResult) {
        requestResult = tokenRequestResult
    }

    fun resetTokenRequestFlag() {
        requesting = false
        requestResult = TokenRequestResult.DEFAULT
    }

    suspend fun getToken(): TokenBean? {
        val tokenJson = DataStoreUtils.instance.getValue(KEY_TOKEN, "")
        return if (tokenJson.isEmpty()) null else gson.fromJson(tokenJson, TokenBean::class.java)
    }

    /**
     * Saves the token the app got, at login or inside its ITokenRequest; a running token request
     * ends with success.
     */
    fun saveToken(tokenBean: TokenBean) {
        DataStoreUtils.instance.putValue(KEY_TOKEN, tokenBean)
        requestResult = TokenRequestResult.SUCCESS
        requesting = false
    }

    /**
     * Asks the app's ITokenRequest for a new token; answers whether it came.
     */
    suspend fun refreshToken(): Boolean {
        requesting = true
        requestResult = TokenRequestResult.DEFAULT
        val result = tokenRequest?.requestToken() == true
        resetTokenRequestFlag()
        return result
    }

    companion object {
        private const val KEY_TOKEN = "TOKEN"

        @JvmField
        val instance = TokenManager()

        @JvmStatic
        fun getInstance(): TokenManager = instance
    }
}
