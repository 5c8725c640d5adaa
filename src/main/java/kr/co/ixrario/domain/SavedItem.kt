/*
 * Domain form of one saved item: its columns plus its attachments, source package and links.
 */
package kr.co.ixrario.domain

data class SavedItem(
    val id: Long,
    val title: String?,
    val note: String,
    val originalUrl: String?,
    val category: ContentCategory,
    val purpose: SavePurpose,
    val status: ItemStatus,
    val favorite: Boolean,
    val permanentlyKept: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val attachments: List<Attachment>,
    val sourcePackageName: String?,
    val links: List<SavedLink>
)
