package ga.vmomov.zpod

import android.provider.DocumentsContract
import device.FolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentTreeTest {
    private val treeUri by lazy { FolderDocumentsProvider.install() }
    private val activity by lazy { launch() }

    private fun copy(source: File, tree: String = treeUri.toString(), name: String = "song.txt") =
        activity.send(MEDIA, "copyFileToDocumentTree", mapOf("sourcePath" to source.path, "treeUri" to tree, "displayName" to name, "mimeType" to "text/plain")).value

    @Test
    fun pickGivesThePickedFolderAndASecondPickWhileOpenIsBusy() {
        val first = activity.send(MEDIA, "pickDocumentTree")
        assertEquals("PICKER_BUSY", activity.send(MEDIA, "pickDocumentTree").errorCode)
        activity.answerPicker(treeUri)
        assertEquals(treeUri.toString(), first.value)
        val cancelled = activity.send(MEDIA, "pickDocumentTree")
        activity.answerPicker(null)
        assertTrue(cancelled.answered)
        assertNull(cancelled.value)
    }

    @Test
    fun copyCreatesThenTruncatesTheDocumentInThePickedFolder() {
        val source = File(activity.cacheDir, "source").apply { writeText("a longer first text") }
        assertEquals(true, copy(source))
        val copied = File(activity.filesDir, "${FolderDocumentsProvider.ROOT}/song.txt")
        assertEquals("a longer first text", copied.readText())
        source.writeText("short")
        assertEquals(true, copy(source))
        assertEquals("short", copied.readText())
    }

    @Test
    fun copyRefusesAnEmptyFieldAMissingSourceAndAParentThatIsNoFolder() {
        val source = File(activity.cacheDir, "source").apply { writeText("text") }
        assertEquals(false, copy(source, name = ""))
        assertEquals(false, copy(File(activity.cacheDir, "missing")))
        assertEquals(true, copy(source))
        val fileAsTree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "${FolderDocumentsProvider.ROOT}/song.txt")
        assertEquals(false, copy(source, tree = fileAsTree.toString(), name = "inner.txt"))
    }
}
