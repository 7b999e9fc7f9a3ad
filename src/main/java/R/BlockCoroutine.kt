package R

import kotlinx.coroutines.CoroutineScope

// Builds a coroutine body that ignores its own scope and runs block on the captured receiver.
fun blockCoroutine(block: suspend CoroutineScope.() -> Any?, receiver: CoroutineScope): suspend CoroutineScope.() -> Any? {
    // Calls block on receiver, not the launching scope, so its cancellation governs.
    return { receiver.block() }
}
