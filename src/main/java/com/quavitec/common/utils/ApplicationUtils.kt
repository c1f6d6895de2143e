package com.quavitec.common.utils

import android.app.Application

/**
 * Nothing hands the library an Application, so it asks the framework for the running one.
 */
object ApplicationUtils {
    fun getApp(): Application {
        return Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
    }
}
