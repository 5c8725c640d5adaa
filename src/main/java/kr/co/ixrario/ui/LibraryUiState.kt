/*
 * Holds immutable state pairing a status and query with items, defaulting to INBOX, empty text and
 * no items.
 */
package kr.co.ixrario.ui

import kr.co.ixrario.domain.ItemStatus
import kr.co.ixrario.domain.SavedItem

data class LibraryUiState(
    val status: ItemStatus = ItemStatus.INBOX,
    val query: String = "",
    val items: List<SavedItem> = emptyList()
)
