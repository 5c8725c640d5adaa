/*
 * Result of storing a file, with paths relative to filesDir and a thumbnail path that may be null.
 */
package kr.co.ixrario.data.storage

data class StoredAttachment(
    val relativePath: String,
    val mimeType: String,
    val fileSize: Long,
    val thumbnailRelativePath: String?
)
