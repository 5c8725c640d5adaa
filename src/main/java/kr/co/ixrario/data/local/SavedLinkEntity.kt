/*
 * Room row for one URL belonging to an item; itemId must name an existing items row, and the
 * itemId index serves per-item lookups and the cascade delete.
 */
package kr.co.ixrario.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kr.co.ixrario.domain.LinkKind
import kr.co.ixrario.domain.UrlCaptureMethod

/**
 * Like attachments, link rows go with their item through the cascade.
 */
@Entity(
    tableName = "saved_links",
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
data class SavedLinkEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val itemId: Long,
    val url: String,
    val kind: LinkKind,
    val captureMethod: UrlCaptureMethod
)
