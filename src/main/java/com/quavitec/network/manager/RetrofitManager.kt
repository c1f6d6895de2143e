/*
 * Hilt module providing one app-wide Retrofit, built on the OkHttpConfig client with Gson
 * conversion and CustomCallAdapterFactory adapting service calls.
 */
package com.quavitec.network.manager

import com.quavitec.network.adapter.CustomCallAdapterFactory
import com.quavitec.network.config.OkHttpConfig

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object RetrofitManager {
    @Provides
    @Singleton
    fun getRetrofit(httpConfig: OkHttpConfig): Retrofit {
        // Throws IllegalStateException when the config holds no client, so Retrofit is never built
        // without one.
        checkNotNull(httpConfig.okHttpClient) { "okhttp client must not be null" }
        // Relative endpoint paths in service interfaces resolve against this fixed base URL.
        return Retrofit.Builder().baseUrl("http://www.example.com")
            .addConverterFactory(GsonConverterFactory.create()).client(httpConfig.okHttpClient)
            .addCallAdapterFactory(CustomCallAdapterFactory())
            .build()
    }
}
