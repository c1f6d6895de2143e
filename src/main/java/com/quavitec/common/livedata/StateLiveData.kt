package com.quavitec.common.livedata

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * A LiveData of request states. Each postValue delivers its own StateData on the main thread, so a
 * LOADING posted just before a SUCCESS is not overwritten by it.
 */
open class StateLiveData<T> : MutableLiveData<StateLiveData.StateData<T>>() {
    private val mainHandler = Handler(Looper.getMainLooper())

    enum class State {
        LOADING,
        SUCCESS,
        ERROR
    }

    data class StateMsg(val state: State, val msg: String?)

    data class StateData<T>(val state: StateMsg, val data: T?)

    /**
     * data is forwarded erased by the library, so it is cast to T here.
     */
    @Suppress("UNCHECKED_CAST")
    fun postValue(state: State, msg: String?, data: Any?) {
        val stateData = StateData(StateMsg(state, msg), data as T?)
        mainHandler.post { value = stateData }
    }
}
