/*
 * Holds a numeric error code together with its message.
 */
package com.quavitec.network.bean

data class RequestFailedResult(val errCode: Int, val errMsg: String)
