// The host's part for the start and the tests: launching MainActivity, sending a call as the Dart
// side does, and answering a started folder picker as the user does.
package ga.vmomov.zpod

import Q3.l_2
import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.flutter.embedding.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

val OVERLAY = MainActivity.channelNames[0]
val MEDIA = MainActivity.channelNames[1]
val DEVICE = MainActivity.channelNames[2]
val EQUALIZER = MainActivity.channelNames[3]

// What the Dart side gets back from one call.
class Reply : l_2 {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun c(value: Any?) { answered = true; this.value = value }
    override fun d(code: String, message: String?, details: Any?) { answered = true; errorCode = code; value = message }
    override fun a() { answered = true; notImplemented = true }
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap(), messenger: BinaryMessenger = flutterEngine.c.q) =
    Reply().also { messenger.send(channel, method, arguments, it) }

// Answers a started folder picker with the picked folder, or as cancelled when there is none.
fun MainActivity.answerPicker(picked: Uri?) {
    val started = shadowOf(this).nextStartedActivityForResult ?: return
    if (started.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return
    shadowOf(this).receiveResult(started.intent, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, picked?.let { Intent().setData(it) })
}
