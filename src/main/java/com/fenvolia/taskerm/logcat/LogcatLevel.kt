package com.fenvolia.taskerm.logcat

/**
 * The level letters that logcat prints.
 */
enum class LogcatLevel(val value: String) {
    VERBOSE("V"),
    DEBUG("D"),
    INFO("I"),
    WARN("W"),
    ERROR("E"),
    FATAL("F")
}
