package com.quavitec.common.utils

/**
 * Whether the list already holds an exception of the same class and message.
 */
fun checkExceptionInList(exception: Throwable, list: List<Throwable>): Boolean {
    return list.any { it.javaClass == exception.javaClass && it.message == exception.message }
}
