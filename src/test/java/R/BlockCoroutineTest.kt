package R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class BlockCoroutineTest {
    @Test
    fun bodyRunsBlockWithTheReceiverAsItsScope() {
        val receiver = CoroutineScope(Job())
        var scope: CoroutineScope? = null
        val body = blockCoroutine({ scope = this; "done" }, receiver)
        assertEquals("done", runBlocking { body() })
        assertSame(receiver, scope)
    }
}
