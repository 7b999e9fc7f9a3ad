// Stand-in for a class that this build merges from two libraries: the Flutter engine's method call
// (METHOD_CALL: n the method name, o_3 its arguments) and a tree document file (class 27: n the context,
// o_3 the document URI), whose work is handed on to androidx.documentfile.
package B2

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

class e_2(val classId: Int, val n: Any?, val o_3: Any?) {
    private fun document() = DocumentFile.fromTreeUri(n as Context, o_3 as Uri)

    // One argument of the call's argument map.
    fun m(key: String): Any? = (o_3 as Map<*, *>?)?.get(key)

    // Whether the document exists.
    fun v(): Boolean = document()?.exists() ?: false

    // The child document of that display name, or null.
    fun x(name: String): e_2? = document()?.findFile(name)?.let { e_2(TREE_DOCUMENT, n, it.uri) }

    companion object {
        const val METHOD_CALL = 0
        const val TREE_DOCUMENT = 27
    }
}
