package com.fenvolia.taskerm.logcat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LogcatTest {
    @Test
    fun parsesLogcatLines() {
        val padded = Logcat.Log("1734370000.123  1234  1250 I MyTag   : hello: world")
        assertEquals("MyTag", padded.component)
        assertEquals("hello: world", padded.log)
        val unpadded = Logcat.Log("1734370001.500 99 100 I MyTag: hello: world")
        assertEquals("MyTag", unpadded.component)
        assertEquals("no colon here", Logcat.Log("no colon here").log)

        assertEquals(padded, unpadded)
        assertEquals(padded.hashCode(), unpadded.hashCode())
        assertNotEquals(padded, Logcat.Log("1734370000.123  1234  1250 I Other   : hello: world"))
    }
}
