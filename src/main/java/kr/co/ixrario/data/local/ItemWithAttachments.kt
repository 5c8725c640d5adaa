/*
 * Room query result that loads an item row together with every attachment and link row whose
 * itemId equals its id.
 */
package kr.co.ixrario.data.local

import androidx.room.Embedded
import androidx.room.Relation

data class ItemWithAttachments(
    @Embedded val item: ItemEntity,
    @Relation(parentColumn = "id", entityColumn = "itemId")
    val attachments: List<AttachmentEntity>,
    @Relation(parentColumn = "id", entityColumn = "itemId")
    val links: List<SavedLinkEntity>
)
