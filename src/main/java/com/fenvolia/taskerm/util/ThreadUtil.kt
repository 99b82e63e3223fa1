package com.fenvolia.taskerm.util

object ThreadUtil {
    /**
     * An interrupt ends the wait early instead of throwing.
     */
    fun sleep(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (e: InterruptedException) {
        }
    }
}
