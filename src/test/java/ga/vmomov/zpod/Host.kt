// The host's part for the start and the tests: launching MainActivity, sending a call as the Dart
// side does, and answering a started folder picker as the user does.
package ga.vmomov.zpod

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

val OVERLAY = MainActivity.channelNames[0]
val MEDIA = MainActivity.channelNames[1]
val DEVICE = MainActivity.channelNames[2]
val EQUALIZER = MainActivity.channelNames[3]

// What the Dart side gets back from one call.
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { answered = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; this.errorCode = errorCode; value = errorMessage }
    override fun notImplemented() { answered = true; notImplemented = true }
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap(), messenger: BinaryMessenger = flutterEngine.dartExecutor.binaryMessenger) =
    Reply().also { messenger.send(channel, method, arguments, it) }

// Answers a started folder picker with the picked folder, or as cancelled when there is none.
fun MainActivity.answerPicker(picked: Uri?) {
    val started = shadowOf(this).nextStartedActivityForResult ?: return
    if (started.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return
    shadowOf(this).receiveResult(started.intent, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, picked?.let { Intent().setData(it) })
}
