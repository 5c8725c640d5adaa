/*
 * Attachment with an id and sort position; thumbnailRelativePath is null when no thumbnail exists.
 */
package kr.co.ixrario.domain

data class Attachment(
    val id: Long,
    val relativePath: String,
    val mimeType: String,
    val fileSize: Long,
    val sortOrder: Int,
    val thumbnailRelativePath: String?
)
