// Stand-in for a document-file library's helper, under the name this build gives it.
package D3

import android.content.Context
import android.net.Uri

object b_2 {
    // One column of a document read as a string, or null when there is none.
    @JvmStatic
    fun N(context: Context, uri: Uri, column: String): String? = try {
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
        }
    } catch (e: Exception) { null }
}
