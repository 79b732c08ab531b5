/*
 * Copies a gallery image from its Uri through saveGalleryImage on the IO dispatcher and passes the
 * resulting path to useImage. It sets an error message when no path comes back.
 */
package com.garvalin.chatbfaceattendance.ui.users

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleGalleryResult(
    context: Context,
    uri: Uri,
    selectedImagePath: MutableState<String?>,
    selectedImage: MutableState<Bitmap?>,
    errorMessage: MutableState<String?>
) {
    // Copying the picked image touches storage, so it runs off the main thread.
    val savedPath = withContext(Dispatchers.IO) {
        saveGalleryImage(context.applicationContext, uri)
    }
    useImage(
        path = savedPath,
        selectedImagePath = selectedImagePath,
        selectedImage = selectedImage
    )
    // useImage is called even when savedPath is null, so the error is set only after it runs; a
    // successful copy leaves any earlier errorMessage as it was.
    if (savedPath == null) {
        errorMessage.value = "Unable to read the selected image."
    }
}
