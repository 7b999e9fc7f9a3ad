// Stand-in for a device's reading of a file's embedded picture: Robolectric's MediaMetadataRetriever
// has none, so this shadow keeps a picture per data source, set the way Robolectric's addMetadata sets
// tags. Loaded through shadows= in robolectric.properties.
package device

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@Implements(MediaMetadataRetriever::class)
class ShadowEmbeddedPictureRetriever : ShadowMediaMetadataRetriever() {
    private var source: DataSource? = null

    override fun setDataSource(dataSource: DataSource) {
        super.setDataSource(dataSource)
        source = dataSource
    }

    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = pictures[source]

    companion object {
        private val pictures = HashMap<DataSource, ByteArray>()

        @JvmStatic
        fun addEmbeddedPicture(dataSource: DataSource, picture: ByteArray) { pictures[dataSource] = picture }
    }
}
