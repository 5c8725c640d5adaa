/*
 * Copies shared images or screen bitmaps into an attachments folder under the app's files
 * directory and makes a JPEG thumbnail for each. Both import and storeScreenshot write under a
 * random UUID name and delete the partial file if writing throws. They then pass the finished file
 * to createThumbnail. Results come back as StoredAttachment values whose paths are relative to
 * filesDir, and delete takes such a path back to remove the file.
 */
package kr.co.ixrario.data.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.UUID

class AttachmentStore(private val context: Context) {
    /**
     * The folder is recreated on every access, so writes still work if it was removed between
     * calls.
     */
    private val root: File
        get() = File(context.filesDir, "attachments").apply { mkdirs() }

    fun import(uri: Uri): StoredAttachment {
        val resolver = context.contentResolver
        // An unknown type falls back to octet-stream, which then fails the image check below with
        // IllegalArgumentException.
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        require(mimeType.startsWith("image/")) { "이미지 파일만 저장할 수 있습니다." }

        // Image types outside these four, such as image/heic, are still stored but get a ".bin"
        // extension.
        val extension = when (mimeType) {
            "image/jpeg" -> ".jpg"
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            "image/gif" -> ".gif"
            else -> ".bin"
        }
        val destination = File(root, "${UUID.randomUUID()}$extension")
        var completed = false
        try {
            // A null stream makes the elvis branch run require(false), which throws
            // IllegalArgumentException.
            resolver.openInputStream(uri)?.use { input ->
                destination.outputStream().use { output -> input.copyTo(output) }
            } ?: require(false) { "공유된 파일을 열 수 없습니다." }
            completed = true
        } finally {
            // Removes a half-written copy when the copy or the open throws, so no orphan file
            // stays in the folder.
            if (!completed) destination.delete()
        }
        return StoredAttachment(
            relativePath = "attachments/${destination.name}",
            mimeType = mimeType,
            fileSize = destination.length(),
            thumbnailRelativePath = createThumbnail(destination)
        )
    }

    fun storeScreenshot(bitmap: Bitmap): StoredAttachment {
        val destination = File(root, "${UUID.randomUUID()}.jpg")
        var completed = false
        try {
            destination.outputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)) {
                    "화면 이미지를 압축할 수 없습니다."
                }
            }
            completed = true
        } finally {
            if (!completed) destination.delete()
        }
        return StoredAttachment(
            relativePath = "attachments/${destination.name}",
            mimeType = "image/jpeg",
            fileSize = destination.length(),
            thumbnailRelativePath = createThumbnail(destination)
        )
    }

    private fun createThumbnail(source: File): String? {
        val original = BitmapFactory.decodeFile(source.absolutePath) ?: return null
        val maxSide = 320
        // A 1280x720 image gives ratio 320/1280 = 0.25, so it becomes 320x180; images already
        // within 320 keep ratio 1 and are reused unscaled.
        val ratio = minOf(1f, maxSide.toFloat() / maxOf(original.width, original.height))
        val scaled = if (ratio < 1f) {
            Bitmap.createScaledBitmap(
                original,
                (original.width * ratio).toInt().coerceAtLeast(1),
                (original.height * ratio).toInt().coerceAtLeast(1),
                true
            )
        } else original
        val destination = File(root, "${UUID.randomUUID()}_thumb.jpg")
        return try {
            // A false compress result makes check throw, which the catch below turns into a null
            // thumbnail.
            destination.outputStream().use { output ->
                check(scaled.compress(Bitmap.CompressFormat.JPEG, 78, output))
            }
            "attachments/${destination.name}"
        } catch (e: Throwable) {
            // A failed thumbnail is not fatal; the attachment is kept without one.
            destination.delete()
            null
        } finally {
            // Without scaling, both names point at one bitmap, so it must be recycled only once.
            if (scaled !== original) scaled.recycle()
            original.recycle()
        }
    }

    fun delete(relativePath: String) {
        // Canonical resolution collapses ".." segments; a path that lands outside the attachments
        // folder, or in a subfolder of it, is ignored without error.
        val file = File(context.filesDir, relativePath).canonicalFile
        if (file.parentFile == root.canonicalFile) file.delete()
    }
}
