/*
 * Declares the item operations callers rely on: a live list filtered by status and query, plus
 * suspending add, move, favorite toggle and delete.
 */
package kr.co.ixrario.data

import kotlinx.coroutines.flow.Flow
import kr.co.ixrario.domain.ItemStatus
import kr.co.ixrario.domain.SavedItem

interface ItemRepository {
    fun observe(status: ItemStatus, query: String): Flow<List<SavedItem>>
    suspend fun add(item: NewItem): Long
    suspend fun addCapturedScreen(item: CapturedItem): Long
    suspend fun move(id: Long, status: ItemStatus)
    suspend fun toggleFavorite(id: Long)
    suspend fun delete(item: SavedItem)
}
