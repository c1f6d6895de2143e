package com.quavitec.network

import java.io.Serializable

/**
 * 处理通过RequestBody方式提交请求
 */
internal suspend fun requestByBodyCall(requestMethod: suspend (Serializable) -> Any, requestBody: Serializable): Any = requestMethod(requestBody)
