/*
 * Suspending contract for requesting a token, returning a Boolean result.
 */
package com.quavitec.network.intf

interface ITokenRequest {
    suspend fun requestToken(): Boolean
}
