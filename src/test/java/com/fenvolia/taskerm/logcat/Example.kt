package com.fenvolia.taskerm.logcat

/**
 * Prints the logs of one tag, filtered by text, until stopped. Arguments: TAG [FILTER].
 */
fun main(args: Array<String>) {
    val listener = Logcat.Listener(args[0], args.getOrNull(1)) { println(it) }
    Logcat.observeLogs(listener).blockingSubscribe(
        { println("${it.component}: ${it.log}") },
        { println("Error: ${it.message}") })
}
