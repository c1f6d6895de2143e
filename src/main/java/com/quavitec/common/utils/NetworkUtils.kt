/*
 * Answers whether the device has a connected network, through the ConnectivityManager's active
 * network info.
 */
package com.quavitec.common.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * Whether the device has a connected network.
     */
    @Suppress("DEPRECATION")
    fun checkNet(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the info is null, which reads as false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
