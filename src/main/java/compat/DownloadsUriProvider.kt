package compat

import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi

object DownloadsUriProvider {
    // The Downloads collection, which exists from Q on.
    @RequiresApi(Build.VERSION_CODES.Q)
    fun downloadsContentUri(): Uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
}
