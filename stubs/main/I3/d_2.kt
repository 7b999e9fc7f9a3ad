// Stand-in for the Flutter engine cache, under the name this build gives it.
package I3

import io.flutter.embedding.FlutterEngine

class d_2 {
    private val engines = HashMap<String, FlutterEngine>()

    // The engine cached under this id, or null.
    fun a(id: String): FlutterEngine? = engines[id]

    fun put(id: String, engine: FlutterEngine) { engines[id] = engine }

    companion object {
        private val instance = d_2()

        // The one cache.
        fun b(): d_2 = instance
    }
}
