// Stand-in for the Flutter engine, its Dart executor that holds the messenger, and the engine cache.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class FlutterEngineCache {
    private val engines = HashMap<String, FlutterEngine>()

    // The engine cached under this id, or null.
    fun get(id: String): FlutterEngine? = engines[id]

    fun put(id: String, engine: FlutterEngine) { engines[id] = engine }

    companion object {
        private val instance = FlutterEngineCache()

        // The one cache.
        fun getInstance(): FlutterEngineCache = instance
    }
}
