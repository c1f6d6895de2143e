/*
 * Posts only a LOADING state to the temporary observer; SUCCESS and ERROR for the same observer
 * come from NetRepositoryCallbackRequestResultCollector.
 */
package com.quavitec.network

import com.quavitec.common.livedata.StateLiveData
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * callbackRequestResult collect
 */
internal suspend inline fun callbackRequestResultOnStart(tempObserver: NetRepositoryCallbackRequestResultTempObserver,
                                                         collector: FlowCollector<Response<ResponseBody>>) {
    tempObserver.postValue(StateLiveData.State.LOADING)
}
