/*
 * Room data access for saved items and their attachment and link rows. Reads return an item
 * together with its children. The grouped insert writes the item first so that its generated id
 * can be stamped onto the children within one transaction.
 */
package kr.co.ixrario.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import kr.co.ixrario.domain.ItemStatus

@Dao
interface ItemDao {
    /**
     * A null status skips the status filter and an empty query skips text search. Otherwise the
     * query matches as a substring of title, note, originalUrl or any linked url, so "cat" matches
     * "concatenate". The Flow emits again when the queried tables change, with the newest
     * createdAt first.
     */
    @Transaction
    @Query(
        """
        SELECT * FROM items
        WHERE (:status IS NULL OR status = :status)
          AND (:query = '' OR title LIKE '%' || :query || '%' OR note LIKE '%' || :query || '%' OR originalUrl LIKE '%' || :query || '%' OR EXISTS (SELECT 1 FROM saved_links WHERE itemId = items.id AND url LIKE '%' || :query || '%'))
        ORDER BY createdAt DESC
        """
    )
    fun observe(
        status: ItemStatus?,
        query: String
    ): Flow<List<ItemWithAttachments>>

    @Transaction
    @Query("SELECT * FROM items WHERE id = :id")
    suspend fun findById(id: Long): ItemWithAttachments?

    @Insert
    suspend fun insertItem(item: ItemEntity): Long

    @Insert
    suspend fun insertAttachments(attachments: List<AttachmentEntity>)

    @Insert
    suspend fun insertLinks(links: List<SavedLinkEntity>)

    /**
     * The transaction means a failure in any of the three inserts leaves none of the rows written.
     */
    @Transaction
    suspend fun insert(
        item: ItemEntity,
        attachments: List<AttachmentEntity>,
        links: List<SavedLinkEntity> = emptyList()
    ): Long {
        val itemId = insertItem(item)
        // The children are copied with the new id, so any itemId that callers set is replaced.
        insertAttachments(attachments.map { it.copy(itemId = itemId) })
        insertLinks(links.map { it.copy(itemId = itemId) })
        return itemId
    }

    @Query("UPDATE items SET status = :status, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateStatus(id: Long, status: ItemStatus, updatedAt: Long)

    /**
     * The flag is flipped within SQL, so the current value does not need to be read first.
     */
    @Query("UPDATE items SET favorite = NOT favorite, updatedAt = :updatedAt WHERE id = :id")
    suspend fun toggleFavorite(id: Long, updatedAt: Long)

    /**
     * Attachment rows are removed along with the item by the CASCADE foreign key.
     */
    @Query("DELETE FROM items WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM attachments WHERE itemId = :itemId")
    suspend fun countAttachments(itemId: Long): Int

    @Query("SELECT COUNT(*) FROM saved_links WHERE itemId = :itemId")
    suspend fun countLinks(itemId: Long): Int
}
