/*
 * Serves several Flutter method channels from one handler class, with the constructor's index
 * choosing which set of calls an instance answers. Each branch reads its arguments from the
 * MethodCall and works against the Android platform: the Storage Access Framework, MediaStore,
 * MediaMetadataRetriever, the audiofx Equalizer and ActivityManager. It replies through the
 * Result, mostly turning failures into false or null rather than errors. State that outlives one
 * call is kept on MainActivity: the pending directory-picker result, the equalizer instance, its
 * session id and its enabled flag. The two private extensions run on that activity and supply
 * metadata extraction and the document-tree copy used by the media branch.
 */
package app.media

import compat.DownloadsUriProvider
import ga.vmomov.zpod.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.audiofx.Equalizer
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile

// handlerIndex picks the channel served: 0 overlay registration, 1 media and files, 2 device profile, 3 equalizer, any other the "open" call.
class MediaMethodHandler(val activity: MainActivity, val handlerIndex: Int) : MethodChannel.MethodCallHandler {
    /**
     * Dispatch switches on handlerIndex first and on the method name second, so an instance
     * registered on one channel replies notImplemented to names that belong to another branch.
     * Several branches return right after replying, which keeps those paths from reaching a second
     * reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (handlerIndex) {
            0 -> {
                if (call.method == "registerOverlayHandler") {
                    // If no engine is cached under the engine id, the reply is false and no
                    // channel is set up.
                    val engine = FlutterEngineCache.getInstance().get(activity.engineId)
                    if (engine == null) {
                        result.success(false)
                    } else {
                        // The new channel on the cached engine is served by an instance with index
                        // 4, which falls to the else branch and so answers only "open".
                        // Registering again replaces the handler on that channel name.
                        MethodChannel(engine.dartExecutor.binaryMessenger, activity.overlayChannelName).setMethodCallHandler(MediaMethodHandler(activity, 4))
                        result.success(true)
                    }
                } else result.notImplemented()
            }
            1 -> when (call.method) {
                "pickDocumentTree" -> {
                    // Only one picker result may be outstanding, so a second call gets PICKER_BUSY
                    // while the first is still stored and the stored Result is not overwritten.
                    if (activity.pendingDocumentTreeResult != null) { result.error("PICKER_BUSY", "Directory picker is already active", null); return }
                    // No reply is sent on this path. The Result is parked on the activity and the
                    // picker is launched with documentTreeRequestCode.
                    activity.pendingDocumentTreeResult = result
                    @Suppress("DEPRECATION")
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                        // The grant flags include persistable and prefix permission, which
                        // copyFileToDocumentTree relies on when it later takes a persistable grant
                        // on the picked tree and writes below it.
                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                        )
                    }
                    activity.startActivityForResult(intent, activity.documentTreeRequestCode)
                }
                "copyFileToDocumentTree" -> {
                    // Missing arguments become empty strings and fail the check below with false.
                    // Only mimeType has a fallback value.
                    val sourcePath = call.argument<String>("sourcePath").orEmpty()
                    val treeUri = call.argument<String>("treeUri").orEmpty()
                    val displayName = call.argument<String>("displayName").orEmpty()
                    val mimeType = call.argument<String>("mimeType") ?: "application/octet-stream"
                    if (sourcePath.isEmpty() || treeUri.isEmpty() || displayName.isEmpty()) { result.success(false); return }
                    // Any exception from the copy is logged and reported as false, so Dart only
                    // ever receives a Boolean from this call, never an error.
                    val ok = runCatching { activity.copyFileToDocumentTree(sourcePath, treeUri, displayName, mimeType) }
                        .getOrElse { Log.e(activity.logTag, "copyFileToDocumentTree failed: ${it.message}"); false }
                    result.success(ok)
                }
                "readAudioMetadata" -> {
                    val uriStr = call.argument<String>("uri").orEmpty()
                    // A blank or missing uri replies null without creating a data source.
                    if (uriStr.isBlank()) { result.success(null); return }
                    var map: Map<String, Any?>? = null
                    val retriever = android.media.MediaMetadataRetriever()
                    try {
                        val uri = Uri.parse(uriStr)
                        // content and file URIs go through the Context-based setDataSource. Any
                        // other string is treated as a plain filesystem path and read only if that
                        // file exists; otherwise map stays null. Example: "/sdcard/a.mp3" parses
                        // with a null scheme, so it takes the File branch.
                        if (uri.scheme == "content" || uri.scheme == "file") { retriever.setDataSource(activity.applicationContext, uri); map = activity.extractAudioMetadata(retriever) }
                        else { val file = java.io.File(uriStr); if (file.exists()) { retriever.setDataSource(file.absolutePath); map = activity.extractAudioMetadata(retriever) } }
                    } catch (e: Throwable) { Log.e(activity.logTag, "readAudioMetadata failed: ${e.message}") }
                    finally { runCatching { retriever.release() } }
                    // The retriever has already been released in finally. The reply is null for a
                    // missing file or any failure, otherwise the four-key map from
                    // extractAudioMetadata.
                    result.success(map)
                }
                "readAudioArtworkBytes" -> {
                    val uriStr = call.argument<String>("uri").orEmpty()
                    if (uriStr.isBlank()) { result.success(null); return }
                    var bytes: ByteArray? = null
                    val retriever = android.media.MediaMetadataRetriever()
                    try {
                        val uri = Uri.parse(uriStr)
                        // Source selection matches readAudioMetadata. embeddedPicture is null when
                        // the file carries no artwork, and that null is passed on to Dart
                        // unchanged.
                        if (uri.scheme == "content" || uri.scheme == "file") { retriever.setDataSource(activity.applicationContext, uri); bytes = retriever.embeddedPicture }
                        else { val file = java.io.File(uriStr); if (file.exists()) { retriever.setDataSource(file.absolutePath); bytes = retriever.embeddedPicture } }
                    } catch (e: Throwable) { Log.e(activity.logTag, "readAudioArtworkBytes failed: ${e.message}") }
                    finally { runCatching { retriever.release() } }
                    result.success(bytes)
                }
                "readContentUriBytes" -> {
                    val uriStr = call.argument<String>("uri").orEmpty()
                    if (uriStr.isBlank()) { result.success(null); return }
                    var bytes: ByteArray? = null
                    // available() only sizes the buffer, which starts at no less than 8 KiB and
                    // grows as copyTo writes. Example: available() returning 0 gives an 8192-byte
                    // initial buffer. A null stream from openInputStream leaves bytes null.
                    try { val uri = Uri.parse(uriStr); activity.contentResolver.openInputStream(uri)?.use { stream -> val output = java.io.ByteArrayOutputStream(maxOf(8 * 1024, stream.available())); stream.copyTo(output); bytes = output.toByteArray() } }
                    catch (e: Throwable) { Log.e(activity.logTag, "readContentUriBytes failed: ${e.message}") }
                    result.success(bytes)
                }
                "listDeviceAudioFiles" -> {
                    val files = ArrayList<Map<String, Any?>>()
                    try {
                        // From Q on, the external volume URI comes from getContentUri; earlier
                        // releases use the deprecated constant. Item URIs below are built on this
                        // same base.
                        val uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) android.provider.MediaStore.Audio.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL) else @Suppress("DEPRECATION") android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        val projection = arrayOf(android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.DISPLAY_NAME, android.provider.MediaStore.Audio.Media.TITLE, android.provider.MediaStore.Audio.Media.ARTIST, android.provider.MediaStore.Audio.Media.ALBUM, android.provider.MediaStore.Audio.Media.ALBUM_ID, android.provider.MediaStore.Audio.Media.DURATION, android.provider.MediaStore.Audio.Media.SIZE, android.provider.MediaStore.Audio.Media.DATE_MODIFIED, android.provider.MediaStore.Audio.Media.IS_MUSIC)
                        // Only rows flagged as music are returned, newest modification first. A
                        // null cursor leaves the list empty.
                        activity.applicationContext.contentResolver.query(uri, projection, "${android.provider.MediaStore.Audio.Media.IS_MUSIC} != 0", null, "${android.provider.MediaStore.Audio.Media.DATE_MODIFIED} DESC")?.use { cursor ->
                            val idCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID); val displayCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DISPLAY_NAME); val titleCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.TITLE); val artistCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ARTIST); val albumCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM); val albumIdCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM_ID); val durationCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DURATION); val sizeCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.SIZE); val modifiedCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DATE_MODIFIED)
                            // Rows with a blank display name are skipped. Each item URI appends
                            // the row id to the query base. artUri appends ALBUM_ID to the fixed
                            // albumart path, so it is built whether or not artwork exists. Null
                            // text columns become empty strings.
                            while (cursor.moveToNext()) { val musicUri = android.content.ContentUris.withAppendedId(uri, cursor.getLong(idCol)).toString(); val displayName = cursor.getString(displayCol) ?: ""; if (displayName.isBlank()) continue; val artUri = android.content.ContentUris.withAppendedId(android.net.Uri.parse("content://media/external/audio/albumart"), cursor.getLong(albumIdCol)).toString(); files.add(mapOf("uri" to musicUri, "displayName" to displayName, "title" to (cursor.getString(titleCol) ?: ""), "artist" to (cursor.getString(artistCol) ?: ""), "album" to (cursor.getString(albumCol) ?: ""), "artUri" to artUri, "duration" to cursor.getLong(durationCol), "size" to cursor.getLong(sizeCol), "modifiedAt" to cursor.getLong(modifiedCol))) }
                        }
                    } catch (e: Throwable) { Log.e(activity.logTag, "listDeviceAudioFiles failed: ${e.message}") }
                    // A failure partway through the cursor is logged, and the rows added before it
                    // are still returned.
                    result.success(files)
                }
                "saveToDownloads" -> {
                    val sourcePath = call.argument<String>("sourcePath").orEmpty()
                    val displayName = call.argument<String>("displayName").orEmpty()
                    val mimeType = call.argument<String>("mimeType") ?: "application/octet-stream"
                    // subDir is trimmed and stripped of trailing slashes, and empty input falls
                    // back to "zpod". Example: " Music/ " becomes "Music", which gives
                    // Download/Music as the relative path from Q on.
                    val subDir = call.argument<String>("subDir")?.trim()?.trimEnd('/').orEmpty().ifEmpty { "zpod" }
                    if (sourcePath.isEmpty() || displayName.isEmpty()) { result.success(false); return }
                    val success = runCatching {
                        val resolver = activity.applicationContext.contentResolver
                        val values = android.content.ContentValues().apply {
                            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mimeType)
                            // From Q the file is placed through RELATIVE_PATH. Before Q the
                            // directory is created on disk and the absolute file path is written
                            // to the DATA column instead.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/" + subDir) }
                            else { @Suppress("DEPRECATION") val targetDir = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), subDir); if (!targetDir.exists()) targetDir.mkdirs(); put(android.provider.MediaStore.MediaColumns.DATA, java.io.File(targetDir, displayName).absolutePath) }
                        }
                        // A null insert result ends the block with false before any stream is
                        // opened. The target collection depends on the release: the URI from
                        // DownloadsUriProvider from Q on, the external Files collection before.
                        val targetUri = resolver.insert(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) DownloadsUriProvider.downloadsContentUri() else android.provider.MediaStore.Files.getContentUri("external"), values) ?: return@runCatching false
                        // The use block evaluates to true after the copy. A null output stream
                        // gives false. A failed copy deletes the inserted row again.
                        try { resolver.openOutputStream(targetUri)?.use { out -> java.io.File(sourcePath).inputStream().use { input -> input.copyTo(out) }; true } ?: false } catch (e: Throwable) { resolver.delete(targetUri, null, null); throw e }
                    }.getOrElse { Log.e(activity.logTag, "saveToDownloads failed: ${it.message}"); false }
                    result.success(success)
                }
                "saveVideoToGallery" -> {
                    val sourcePath = call.argument<String>("sourcePath").orEmpty()
                    val displayName = call.argument<String>("displayName").orEmpty()
                    // The album argument names the subfolder under Movies, with the same trimming
                    // and "zpod" fallback as saveToDownloads. The MIME type is fixed to video/mp4.
                    val subDir = call.argument<String>("album")?.trim()?.trimEnd('/').orEmpty().ifEmpty { "zpod" }
                    if (sourcePath.isEmpty() || displayName.isEmpty()) { result.success(false); return }
                    val success = runCatching {
                        val resolver = activity.applicationContext.contentResolver
                        val values = android.content.ContentValues().apply {
                            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                            // From Q the row is inserted with IS_PENDING set to 1, so other apps
                            // do not see it until the write finishes and the flag is cleared
                            // below.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_MOVIES + "/" + subDir); put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1) }
                            else { @Suppress("DEPRECATION") val targetDir = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), subDir); if (!targetDir.exists()) targetDir.mkdirs(); put(android.provider.MediaStore.MediaColumns.DATA, java.io.File(targetDir, displayName).absolutePath) }
                        }
                        // Q and later insert into the primary external volume's video collection;
                        // older releases use the external content URI.
                        val uri = resolver.insert(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) android.provider.MediaStore.Video.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY) else android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
                        // A null output stream aborts with false. The copy's returned count keeps
                        // the expression non-null otherwise. A failed copy deletes the inserted row again.
                        try { resolver.openOutputStream(uri)?.use { out -> java.io.File(sourcePath).inputStream().use { input -> input.copyTo(out) } } } catch (e: Throwable) { resolver.delete(uri, null, null); throw e } ?: return@runCatching false
                        // Clearing IS_PENDING publishes the finished video. Before Q nothing was
                        // marked pending, so no update is made. This step is reached only after
                        // the copy has returned.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { values.clear(); values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0); resolver.update(uri, values, null, null) }
                        true
                    }.getOrElse { Log.e(activity.logTag, "saveVideoToGallery failed: ${it.message}"); false }
                    result.success(success)
                }
                else -> result.notImplemented()
            }
            2 -> {
                if (call.method == "getDeviceProfile") {
                    // Either the leanback feature or a television UI mode marks a TV, and any
                    // exception reads as false. The car check below has the same shape with the
                    // automotive feature and the car UI mode.
                    val isTv = runCatching { activity.packageManager.hasSystemFeature("android.software.leanback") || (activity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION }.getOrDefault(false)
                    val isCar = runCatching { activity.packageManager.hasSystemFeature("android.hardware.type.automotive") || (activity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_CAR }.getOrDefault(false)
                    result.success(mapOf("isTv" to isTv, "isCar" to isCar))
                } else result.notImplemented()
            }
            3 -> when (call.method) {
                "isSupported" -> result.success(true)
                "attachAudioSession" -> {
                    // A missing sessionId becomes -1, and any value not above 0 is refused with
                    // false before the current equalizer is touched.
                    val sessionId = call.argument<Int>("sessionId") ?: -1
                    if (sessionId <= 0) { result.success(false); return }
                    // Re-attaching to the same session keeps the existing Equalizer and only
                    // reapplies the stored enabled flag.
                    if (activity.equalizer != null && activity.equalizerSessionId == sessionId) { activity.equalizer?.enabled = activity.equalizerEnabled; result.success(true); return }
                    activity.releaseEqualizer()
                    // The old equalizer is released before the new one is built at priority 0 with
                    // the stored enabled flag. On failure the partial state is released again and
                    // false is replied.
                    val ok = runCatching { activity.equalizer = Equalizer(0, sessionId).also { it.enabled = activity.equalizerEnabled }; activity.equalizerSessionId = sessionId; true }.getOrElse { Log.e(activity.logTag, "attach equalizer failed: ${it.message}"); activity.releaseEqualizer(); false }
                    result.success(ok)
                }
                "setEnabled" -> { val enabled = call.argument<Boolean>("enabled") ?: true; activity.equalizerEnabled = enabled; activity.equalizer?.let { it.enabled = enabled; result.success(true) } ?: result.success(false) }
                "getState" -> {
                    // These bounds are reported only when no equalizer is attached or reading it
                    // fails. An attached equalizer reports its own bandLevelRange instead.
                    val bandMin = -1500; val bandMax = 1500
                    val eq = activity.equalizer
                    // Each band entry carries its index, the center frequency from getCenterFreq
                    // and its current level. Any failure while reading falls back to the
                    // detached-shaped map, so Dart receives the same keys in every case.
                    result.success(if (eq == null) mapOf("supported" to true, "attached" to false, "enabled" to activity.equalizerEnabled, "sessionId" to activity.equalizerSessionId, "bandMinLevel" to bandMin, "bandMaxLevel" to bandMax, "bands" to emptyList<Map<String, Any?>>())
                    else runCatching { val levelRange = eq.bandLevelRange; val rawMin = levelRange[0].toInt(); val rawMax = levelRange[1].toInt(); val bandCount = eq.numberOfBands.toInt(); val bands = ArrayList<Map<String, Any?>>(bandCount); for (i in 0 until bandCount) { val band = i.toShort(); bands.add(mapOf("index" to i, "centerMilliHz" to eq.getCenterFreq(band), "level" to eq.getBandLevel(band).toInt())) }; mapOf("supported" to true, "attached" to true, "enabled" to eq.enabled, "sessionId" to activity.equalizerSessionId, "bandMinLevel" to rawMin, "bandMaxLevel" to rawMax, "bands" to bands) }.getOrElse { Log.e(activity.logTag, "getEqualizerState failed: ${it.message}"); mapOf("supported" to true, "attached" to false, "enabled" to activity.equalizerEnabled, "sessionId" to activity.equalizerSessionId, "bandMinLevel" to bandMin, "bandMaxLevel" to bandMax, "bands" to emptyList<Map<String, Any?>>()) })
                }
                "setBandLevel" -> {
                    val bandIndex = call.argument<Int>("index"); val level = call.argument<Int>("level"); val eq = activity.equalizer
                    if (bandIndex == null || level == null || eq == null) { result.success(false); return }
                    // Levels outside the equalizer's range are clamped rather than rejected.
                    // Example: with a range of -1500..1500, a requested level of 2000 is set as
                    // 1500. Any exception from the equalizer replies false.
                    result.success(runCatching { val range = eq.bandLevelRange; val nextLevel = level.coerceIn(range[0].toInt(), range[1].toInt()); eq.setBandLevel(bandIndex.toShort(), nextLevel.toShort()); true }.getOrDefault(false))
                }
                "release" -> { activity.releaseEqualizer(); result.success(true) }
                else -> result.notImplemented()
            }
            else -> if (call.method == "open") {
                // Timing starts here so that the log line reports how long the whole open sequence
                // took.
                val openRequestedAt = System.currentTimeMillis()
                // The last-open time is written to preferences first. Any failure here is
                // swallowed and does not stop the open.
                try { activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).edit().putLong(activity.lastOpenedKey, System.currentTimeMillis()).apply() } catch (e: Throwable) {}
                val pm = activity.applicationContext.packageManager
                val launch = pm.getLaunchIntentForPackage(activity.applicationContext.packageName)
                // Bringing the first app task to the front is tried independently of the launch
                // below. An empty task list or an exception gives false.
                val moved = runCatching { val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager; val tasks = am.appTasks; if (tasks.isNotEmpty()) { tasks[0].moveToFront(); true } else false }.getOrElse { false }
                // Without a launch intent for this package, MainActivity is started directly.
                val intent = launch ?: Intent(activity, MainActivity::class.java)
                // NEW_TASK is needed because the start goes through the application context.
                // SINGLE_TOP and CLEAR_TOP let an existing instance receive the intent rather than
                // a new one being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                val started = runCatching { activity.applicationContext.startActivity(intent); true }.getOrElse { false }
                val totalCost = System.currentTimeMillis() - openRequestedAt
                Log.d(activity.logTag, "open app startActivity cost=${totalCost}ms moved=$moved started=$started")
                // The call counts as successful if either the task move or the activity start
                // worked.
                result.success(moved || started)
            } else result.notImplemented()
        }
    }

    /**
     * A missing or non-numeric duration becomes 0, and missing text fields become empty strings,
     * so the map always holds these four keys with non-null values. Example: a duration string
     * "183000" becomes 183000L.
     */
    private fun MainActivity.extractAudioMetadata(retriever: MediaMetadataRetriever): Map<String, Any?> {
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE).orEmpty()
        val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST).orEmpty()
        val album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM).orEmpty()
        return mapOf("duration" to duration, "title" to title, "artist" to artist, "album" to album)
    }

    /**
     * Returns false for a missing source, an unusable tree, or a failed create or open. Other
     * exceptions propagate to the caller, which logs them and replies false.
     */
    private fun MainActivity.copyFileToDocumentTree(sourcePath: String, treeUriString: String, displayName: String, mimeType: String): Boolean {
        val source = java.io.File(sourcePath)
        if (!source.exists()) return false
        val treeUri = Uri.parse(treeUriString)
        @Suppress("DEPRECATION")
        runCatching { contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        val treeDocumentId = android.provider.DocumentsContract.getTreeDocumentId(treeUri)
        // When the URI already names a document inside the tree, that document is the parent. A
        // bare tree URI uses the tree's root document.
        val parentDocumentId = if (android.provider.DocumentsContract.isDocumentUri(this, treeUri)) android.provider.DocumentsContract.getDocumentId(treeUri) else treeDocumentId
        val parentDocumentUri = android.provider.DocumentsContract.buildDocumentUriUsingTree(treeUri, parentDocumentId)
        val parentInfo = DocumentFile.fromTreeUri(this, parentDocumentUri) ?: return false
        if (!parentInfo.exists() || !parentInfo.isDirectory) return false
        // An existing entry with the same display name is reused and overwritten. Otherwise a new
        // document is created, and a failed create returns false.
        val target = parentInfo.findFile(displayName) ?: run {
            val effectiveMime = if (mimeType.isBlank()) "application/octet-stream" else mimeType
            val createdUri = (try { android.provider.DocumentsContract.createDocument(contentResolver, parentDocumentUri, effectiveMime, displayName) } catch (e: Exception) { null }) ?: return false
            DocumentFile.fromSingleUri(this, createdUri) ?: return false
        }
        // Refuses to write into a directory, whose type reads as null here, or into a target whose
        // MIME type cannot be read.
        if (target.type.isNullOrEmpty()) return false
        // Mode "wt" truncates, so a reused file is fully replaced rather than partly overwritten.
        // A null stream returns false.
        contentResolver.openOutputStream(target.uri, "wt")?.use { out -> source.inputStream().use { input -> input.copyTo(out) } } ?: return false
        return true
    }
}
