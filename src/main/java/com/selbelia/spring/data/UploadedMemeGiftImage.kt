/*
 * Object key and byte size of an uploaded meme gift image.
 */
package com.selbelia.spring.data

data class UploadedMemeGiftImage(
    val objectKey: String,
    val sizeBytes: Long,
)
