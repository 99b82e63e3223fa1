package com.fenvolia.taskerm.rx

import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers

/**
 * Runs the block on an I/O thread, off the caller's thread.
 */
fun runAsync(block: () -> Unit) {
    Schedulers.io().scheduleDirect(block)
}

/**
 * Ends the stream with an error, so that the subscriber hears it.
 */
fun <T> Observer<T>.sendError(error: Throwable) = onError(error)
fun <T> Observer<T>.sendError(message: String) = sendError(Exception(message))
