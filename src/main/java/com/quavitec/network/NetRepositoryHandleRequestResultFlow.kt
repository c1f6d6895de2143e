/*
 * Wraps a flow of raw Retrofit responses so that collecting it yields RequestResult values. Each
 * collect call collects the upstream again and passes every response through a new
 * NetRepositoryHandleRequestResultCollector bound to the caller's collector.
 */
package com.quavitec.network

import com.quavitec.network.bean.RequestResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

class NetRepositoryHandleRequestResultFlow(private val upstream:Flow<Response<ResponseBody>>,
                                           private val tag: String,
                                           private val repository: NetRepository,
                                           private val resultClass: Class<*>)
    :Flow<RequestResult<*>> {
    override suspend fun collect(collector: FlowCollector<RequestResult<*>>) {
        upstream.collect(NetRepositoryHandleRequestResultCollector(collector,tag,repository,resultClass))
    }
}
