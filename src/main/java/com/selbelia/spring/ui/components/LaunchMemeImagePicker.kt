/*
 * Opens the system photo picker limited to images; the chosen Uri, or null on cancel, reaches the
 * launcher's registered callback.
 */
package com.selbelia.spring.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

fun launchMemeImagePicker(memeImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri>) {
    memeImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
