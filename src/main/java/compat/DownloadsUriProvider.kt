package compat

import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.RequiresApi

object DownloadsUriProvider {
    // The Downloads collection, which exists from Q on.
    @RequiresApi(29)
    fun downloadsContentUri(): Uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
}
