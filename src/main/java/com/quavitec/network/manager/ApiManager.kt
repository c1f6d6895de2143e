/*
 * Caches Retrofit service proxies per interface class, creating each on first request from the
 * injected Retrofit and reusing it afterwards.
 */
package com.quavitec.network.manager

import java.util.HashMap

import javax.inject.Inject
import javax.inject.Singleton

import retrofit2.Retrofit

@Singleton
class ApiManager @Inject constructor(){
    private val apiMap = HashMap<Class<*>, Any>()

    @Inject
    lateinit var retrofit: Retrofit

    fun <T> getApiService(clazz: Class<T>): T {
        var api =  apiMap[clazz]
        if (api == null) {
            api = retrofit.create(clazz)!!
            apiMap[clazz] = api
        }
        // The unchecked cast holds because each entry is stored under the class it was created
        // from.
        return  api as T
    }
}
