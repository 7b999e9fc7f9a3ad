// The start: launches MainActivity under Robolectric, caches an overlay engine under engineId as the
// overlay window does, then sends each call of -Dcalls (lines or ';'-separated parts of
// "channel method {json arguments}") as the Dart side would and prints each reply. A call on
// overlayChannelName goes to the overlay engine. A started folder picker is answered with the
// stand-in documents provider's folder, as a user picking it does. Each file of -Dmusic (','-separated
// paths) is first put into the device's music, as its media scanner does.
package ga.vmomov.zpod

import android.content.ContentValues
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import device.FolderDocumentsProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val calls = System.getProperty("calls").orEmpty().split('\n', ';').filter { it.isNotBlank() }
        if (calls.isEmpty()) return
        val treeUri = FolderDocumentsProvider.install()
        val activity = launch()
        val overlay = FlutterEngine().also { FlutterEngineCache.getInstance().put(activity.engineId, it) }
        for (music in System.getProperty("music").orEmpty().split(',').filter { it.isNotBlank() }.map(::File)) {
            val values = ContentValues().apply {
                put(MediaColumns.DISPLAY_NAME, music.name); put(MediaColumns.MIME_TYPE, "audio/mpeg"); put(MediaStore.Audio.Media.IS_MUSIC, 1)
                put(MediaColumns.DATE_MODIFIED, music.lastModified() / 1000); put(MediaColumns.SIZE, music.length())
            }
            val uri = activity.contentResolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values)!!
            activity.contentResolver.openOutputStream(uri)!!.use { music.inputStream().copyTo(it) }
        }
        for (call in calls) {
            val parts = call.trim().split(Regex("\\s+"), limit = 3)
            val json = JSONObject(parts.getOrElse(2) { "{}" })
            val arguments = json.keys().asSequence().associateWith { json.get(it).takeUnless { value -> value == JSONObject.NULL } }
            val messenger = if (parts[0] == activity.overlayChannelName) overlay.dartExecutor.binaryMessenger else activity.flutterEngine.dartExecutor.binaryMessenger
            val reply = activity.send(parts[0], parts.getOrElse(1) { "" }, arguments, messenger)
            activity.answerPicker(treeUri)
            val value = reply.value.let { if (it is ByteArray) "${it.size} bytes: ${String(it)}" else it }
            println("${call.trim()} -> " + when {
                reply.notImplemented -> "not implemented"
                reply.errorCode != null -> "error ${reply.errorCode}: $value"
                else -> value
            })
        }
    }
}
