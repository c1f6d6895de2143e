/*
 * Relays each state change it receives to the real observer held as Any, which may be a
 * StateLiveData or a StateObserver. The callback collector and the start hook post LOADING,
 * SUCCESS and ERROR into this object, and onChanged forwards state, message and data to whichever
 * type matched, logging each hop with the tag and result class.
 */
package com.quavitec.network

import com.quavitec.common.livedata.StateLiveData
import com.quavitec.common.livedata.StateObserver
import com.quavitec.common.utils.LogUtils

/**
 * callbackRequestResult 设置临时观察者
 */
class NetRepositoryCallbackRequestResultTempObserver(private val observer:Any,
                                                     private val tag: String,
                                                     private val resultClass: Class<*>)
    :StateObserver<Any?>(){

    override fun onChanged(t: StateLiveData.StateData<Any?>) {
        // Matching on the runtime type lets Kotlin smart-cast observer so it can call postValue;
        // an observer of any other type receives nothing, and no error is raised.
        when(observer) {
            is StateLiveData<*> ->{
                LogUtils.i("[NetRepository]","[callbackRequestResult]: $tag observer is StateLiveData result class ${resultClass.name} state ${t.state.state} msg ${t.state.msg} data ${t.data}")
                // String results are cast to String; LOADING and ERROR carry no data, so null passes
                // and any other type throws.
                if (resultClass == String::class.java) {
                    observer.postValue(t.state.state, t.state.msg, t.data as String?)
                } else {
                    observer.postValue(t.state.state, t.state.msg, t.data)
                }
            }

            is StateObserver<*> -> {
                LogUtils.i("[NetRepository]","[callbackRequestResult]: $tag observer is StateObserver result class ${resultClass.name} state ${t.state.state} msg ${t.state.msg} data ${t.data}")
                if (resultClass == String::class.java) {
                    observer.postValue(t.state.state, t.state.msg, t.data as String?)
                } else {
                    observer.postValue(t.state.state, t.state.msg, t.data)
                }
            }
        }
    }
}
