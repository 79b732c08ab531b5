/*
 * Saves a camera bitmap through saveCameraImage on the IO dispatcher and passes the resulting path
 * to useImage with both selection states. It sets an error message when saving returns no path.
 */
package com.garvalin.chatbfaceattendance.ui.users

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleCameraResult(
    context: Context,
    bitmap: Bitmap,
    selectedImagePath: MutableState<String?>,
    selectedImage: MutableState<Bitmap?>,
    errorMessage: MutableState<String?>
) {
    // Saving the image touches storage, so it runs off the main thread.
    val savedPath = withContext(Dispatchers.IO) {
        saveCameraImage(context.applicationContext, bitmap)
    }
    useImage(
        path = savedPath,
        selectedImagePath = selectedImagePath,
        selectedImage = selectedImage
    )
    // useImage has already run, even with a null path, so this check comes after it; a successful
    // save never clears an earlier errorMessage.
    if (savedPath == null) {
        errorMessage.value = "Unable to save the camera image."
    }
}
