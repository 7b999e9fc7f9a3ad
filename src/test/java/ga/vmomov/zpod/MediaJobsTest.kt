package ga.vmomov.zpod

import android.content.ContentUris
import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import device.ShadowEmbeddedPictureRetriever
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    private val activity by lazy { launch() }
    private val resolver by lazy { activity.contentResolver }

    private fun file(name: String, text: String) = File(activity.cacheDir, name).apply { writeText(text) }

    private fun insert(collection: Uri, values: ContentValues, text: String? = null) = resolver.insert(collection, values)!!.also { uri ->
        if (text != null) resolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
    }

    // Columns of the one row of that display name in a collection, then its bytes.
    private fun row(collection: Uri, name: String, vararg columns: String): List<Any?> =
        resolver.query(collection, arrayOf(MediaColumns._ID) + columns, "${MediaColumns.DISPLAY_NAME} = ?", arrayOf(name), null)!!.use { cursor ->
            assertEquals(1, cursor.count)
            cursor.moveToFirst()
            val uri = ContentUris.withAppendedId(collection, cursor.getLong(0))
            columns.indices.map { cursor.getString(it + 1) } + String(resolver.openInputStream(uri)!!.use { it.readBytes() })
        }

    @Test
    fun audioMetadataOfAPathAndAContentUri() {
        val path = file("song.mp3", "audio").absolutePath
        for ((key, value) in listOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "1234", MediaMetadataRetriever.METADATA_KEY_TITLE to "Title", MediaMetadataRetriever.METADATA_KEY_ARTIST to "Artist", MediaMetadataRetriever.METADATA_KEY_ALBUM to "Album")) ShadowMediaMetadataRetriever.addMetadata(path, key, value)
        assertEquals(mapOf("duration" to 1234L, "title" to "Title", "artist" to "Artist", "album" to "Album"), activity.send(MEDIA, "readAudioMetadata", mapOf("uri" to path)).value)
        val uri = Uri.parse("content://media/external/audio/media/5")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity.applicationContext, uri), MediaMetadataRetriever.METADATA_KEY_TITLE, "Other")
        assertEquals(mapOf("duration" to 0L, "title" to "Other", "artist" to "", "album" to ""), activity.send(MEDIA, "readAudioMetadata", mapOf("uri" to uri.toString())).value)
        assertNull(activity.send(MEDIA, "readAudioMetadata", mapOf("uri" to "$path.missing")).value)
    }

    @Test
    fun artworkBytesOfAFile() {
        val path = file("art.mp3", "audio").absolutePath
        ShadowEmbeddedPictureRetriever.addEmbeddedPicture(DataSource.toDataSource(path), byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), activity.send(MEDIA, "readAudioArtworkBytes", mapOf("uri" to path)).value as ByteArray)
    }

    @Test
    fun bytesOfAMediaStoreUriAndOfAFileUri() {
        val stored = insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaColumns.DISPLAY_NAME, "a.txt"); put(MediaColumns.MIME_TYPE, "text/plain") }, "stored bytes")
        assertEquals("stored bytes", String(activity.send(MEDIA, "readContentUriBytes", mapOf("uri" to stored.toString())).value as ByteArray))
        val local = Uri.fromFile(file("local.txt", "local bytes")).toString()
        assertEquals("local bytes", String(activity.send(MEDIA, "readContentUriBytes", mapOf("uri" to local)).value as ByteArray))
    }

    @Test
    fun deviceMusicNewestFirstWithoutBlankNamesOrOtherAudio() {
        val audio = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        fun song(name: String, modified: Long, music: Int = 1) = insert(audio, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, name); put(MediaColumns.MIME_TYPE, "audio/mpeg"); put(MediaStore.Audio.Media.IS_MUSIC, music)
            put(MediaColumns.DATE_MODIFIED, modified); put(MediaStore.Audio.Media.TITLE, name.uppercase()); put(MediaStore.Audio.Media.DURATION, 99)
        })
        song("old.mp3", 100); val newest = song("new.mp3", 300); song("ring.mp3", 500, music = 0)
        // The store gives a name its type's extension on insert, so the blank name is set afterwards.
        resolver.update(song("blank.mp3", 400), ContentValues().apply { put(MediaColumns.DISPLAY_NAME, " ") }, null, null)
        val files = activity.send(MEDIA, "listDeviceAudioFiles").value as List<*>
        assertEquals(listOf("new.mp3", "old.mp3"), files.map { (it as Map<*, *>)["displayName"] })
        val first = files[0] as Map<*, *>
        assertEquals(listOf(newest.toString(), "NEW.MP3", 99L, 300L), listOf(first["uri"], first["title"], first["duration"], first["modifiedAt"]))
    }

    @Test
    fun savesToDownloadsUnderTheTrimmedOrTheDefaultFolder() {
        val source = file("episode.txt", "episode").path
        assertEquals(true, activity.send(MEDIA, "saveToDownloads", mapOf("sourcePath" to source, "displayName" to "one.txt", "mimeType" to "text/plain", "subDir" to " Podcasts/ ")).value)
        assertEquals(true, activity.send(MEDIA, "saveToDownloads", mapOf("sourcePath" to source, "displayName" to "two.txt", "mimeType" to "text/plain", "subDir" to "  ")).value)
        assertEquals(listOf("Download/Podcasts", "episode"), row(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "one.txt", MediaColumns.RELATIVE_PATH))
        assertEquals(listOf("Download/zpod", "episode"), row(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "two.txt", MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun savesAVideoToTheGalleryAndLeavesItVisible() {
        val source = file("clip.mp4", "video").path
        assertEquals(true, activity.send(MEDIA, "saveVideoToGallery", mapOf("sourcePath" to source, "displayName" to "clip.mp4", "album" to "Clips")).value)
        assertEquals(listOf("Movies/Clips", "0", "video"), row(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "clip.mp4", MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING))
    }

    @Test
    fun blankOrEmptyFieldsReadNothingAndSaveNothing() {
        for (method in listOf("readAudioMetadata", "readAudioArtworkBytes", "readContentUriBytes")) assertNull(activity.send(MEDIA, method, mapOf("uri" to " ")).value)
        for (method in listOf("saveToDownloads", "saveVideoToGallery")) assertEquals(false, activity.send(MEDIA, method, mapOf("sourcePath" to "", "displayName" to "x")).value)
        // A source that isn't there leaves no empty row behind.
        for (method in listOf("saveToDownloads", "saveVideoToGallery")) assertEquals(false, activity.send(MEDIA, method, mapOf("sourcePath" to "/missing.txt", "displayName" to "x.txt", "mimeType" to "text/plain")).value)
        for (collection in listOf(MediaStore.Downloads.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))) assertEquals(0, resolver.query(collection, null, null, null, null)!!.use { it.count })
    }
}
