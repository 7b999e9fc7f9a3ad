package ga.vmomov.zpod

import app.media.MediaMethodHandler
import android.content.Intent
import android.media.audiofx.Equalizer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    val engineId = "overlay_engine"
    val overlayChannelName = "zpod/overlay_open"
    val documentTreeRequestCode = 4201
    val logTag = "zpod"
    val prefsName = "zpod_prefs"
    val lastOpenedKey = "last_opened_at"
    var pendingDocumentTreeResult: MethodChannel.Result? = null
    var equalizer: Equalizer? = null
    var equalizerSessionId = 0
    var equalizerEnabled = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel at position i is served by handler index i.
        channelNames.forEachIndexed { index, name -> MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name).setMethodCallHandler(MediaMethodHandler(this, index)) }
    }

    // The picked tree URI answers the stored reply; a cancelled pick answers null.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != documentTreeRequestCode) return
        val result = pendingDocumentTreeResult ?: return
        pendingDocumentTreeResult = null
        result.success(if (resultCode == RESULT_OK) data?.data?.toString() else null)
    }

    fun releaseEqualizer() {
        runCatching { equalizer?.release() }
        equalizer = null
        equalizerSessionId = 0
    }

    companion object {
        val channelNames = listOf("zpod/overlay", "zpod/media", "zpod/device", "zpod/equalizer")
    }
}
