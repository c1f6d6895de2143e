package com.quavitec.network.exception

import java.io.IOException

/**
 * 描述：自定义 Token 失效异常
 */
class InvalidTokenException : IOException("Invalid Token")
