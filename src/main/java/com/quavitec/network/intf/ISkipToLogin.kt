/*
 * Contract for jumping to the login page; callers pass a from string.
 */
package com.quavitec.network.intf

/**
 * 跳转到登录页面的接口
 */
interface ISkipToLogin {
    fun skipToLogin(from: String)
}
