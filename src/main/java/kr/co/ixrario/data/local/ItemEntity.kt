/*
 * Room row for one saved item in the items table: an id left at 0 is generated on insert, enum
 * fields are stored through the database's converters, and new rows start in INBOX.
 */
package kr.co.ixrario.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import kr.co.ixrario.domain.ContentCategory
import kr.co.ixrario.domain.ItemStatus
import kr.co.ixrario.domain.SavePurpose

@Entity(tableName = "items")
data class ItemEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String?,
    val note: String,
    val originalUrl: String?,
    val category: ContentCategory,
    val purpose: SavePurpose,
    val status: ItemStatus = ItemStatus.INBOX,
    val favorite: Boolean = false,
    val permanentlyKept: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
    val sourcePackageName: String? = null
)
