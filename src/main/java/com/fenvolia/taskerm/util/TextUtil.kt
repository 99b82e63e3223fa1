package com.fenvolia.taskerm.util

object TextUtil {
    /**
     * The pieces between delimiters; the empty ones that a run of delimiters leaves are dropped.
     */
    fun split(text: String, delimiter: String) = text.split(delimiter).filter { it.isNotEmpty() }

    /**
     * The part before the first delimiter, or the whole text where there is none.
     */
    fun getBefore(text: String, delimiter: String) = text.substringBefore(delimiter)
}
