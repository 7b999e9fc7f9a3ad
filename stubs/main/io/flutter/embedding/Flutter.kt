// Stand-in for the Flutter host: the activity that creates the engine, the engine, and the messenger
// that carries method calls between the Dart side and the handlers set on channel names.
package io.flutter.embedding

import B2.e_2
import Q3.l_2
import R3.n_2
import android.app.Activity
import android.os.Bundle

class BinaryMessenger {
    private val handlers = HashMap<String, n_2>()

    fun setHandler(name: String, handler: n_2?) { if (handler == null) handlers.remove(name) else handlers[name] = handler }

    // Sends a call as the Dart side does; a channel with no handler answers not implemented.
    fun send(name: String, method: String, arguments: Any?, reply: l_2) {
        val handler = handlers[name] ?: return reply.a()
        handler.n(e_2(e_2.METHOD_CALL, method, arguments), reply)
    }
}

class DartExecutor {
    val q = BinaryMessenger()
}

class FlutterEngine {
    val c = DartExecutor()
}

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
