/*
 * Room table of files attached to an item, each row tied to its parent item by itemId and carrying
 * a sortOrder and an optional thumbnail path.
 */
package kr.co.ixrario.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting an item row also deletes its attachment rows through the CASCADE foreign key, and the
 * itemId index serves that lookup.
 */
@Entity(
    tableName = "attachments",
    foreignKeys = [
        ForeignKey(
            entity = ItemEntity::class,
            parentColumns = ["id"],
            childColumns = ["itemId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("itemId")]
)
data class AttachmentEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val itemId: Long,
    val relativePath: String,
    val mimeType: String,
    val fileSize: Long,
    val sortOrder: Int,
    val thumbnailRelativePath: String? = null
)
