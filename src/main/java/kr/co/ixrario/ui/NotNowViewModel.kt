/*
 * Holds a library screen's state as a StateFlow driven by two inputs, the selected item status and
 * the search text, and passes user actions to the repository. A change to either input restarts
 * the repository observation for the new pair, and each result is wrapped in a LibraryUiState.
 * Add, move, favorite toggling and delete each run as a coroutine on viewModelScope, so they are
 * cancelled when the view model is cleared.
 */
package kr.co.ixrario.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kr.co.ixrario.data.ItemRepository
import kr.co.ixrario.data.NewItem
import kr.co.ixrario.domain.ContentCategory
import kr.co.ixrario.domain.ItemStatus
import kr.co.ixrario.domain.SavePurpose
import kr.co.ixrario.domain.SavedItem
import kr.co.ixrario.domain.UrlCaptureMethod

class NotNowViewModel(private val repository: ItemRepository) : ViewModel() {

    private val status = MutableStateFlow(ItemStatus.INBOX)
    private val query = MutableStateFlow("")

    /**
     * Collectors get the default LibraryUiState() until the repository first emits. The upstream
     * flow stays active for 5 seconds after the last collector leaves, then stops.
     */
    val uiState: StateFlow<LibraryUiState> = combine(status, query) { selectedStatus, text ->
        selectedStatus to text
    }.flatMapLatest { (selectedStatus, text) ->
        combine(repository.observe(selectedStatus, text), query) { items, currentQuery ->
            LibraryUiState(
                status = selectedStatus,
                query = currentQuery,
                items = items,
            )
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = LibraryUiState(),
    )

    fun selectStatus(value: ItemStatus) {
        status.value = value
    }

    fun search(value: String) {
        query.value = value
    }

    fun add(
        title: String,
        note: String,
        url: String,
        category: ContentCategory?,
        purpose: SavePurpose,
        imageUris: List<Uri>,
        sourcePackageName: String? = null,
        captureMethod: UrlCaptureMethod = UrlCaptureMethod.MANUAL,
        extraUrls: List<String> = emptyList(),
        onComplete: (Result<Long>) -> Unit,
    ) {
        // runCatching turns a thrown repository error into Result.failure, so onComplete gets
        // either the Long returned by repository.add or the exception.
        viewModelScope.launch {
            onComplete(
                runCatching {
                    repository.add(
                        NewItem(
                            title = title,
                            note = note,
                            originalUrl = url,
                            category = category,
                            purpose = purpose,
                            imageUris = imageUris,
                            sourcePackageName = sourcePackageName,
                            captureMethod = captureMethod,
                            extraUrls = extraUrls,
                        ),
                    )
                },
            )
        }
    }

    /**
     * Returning the Job lets a caller wait for or cancel the repository call.
     */
    fun move(id: Long, target: ItemStatus): Job = viewModelScope.launch { repository.move(id, target) }

    fun toggleFavorite(id: Long): Job = viewModelScope.launch { repository.toggleFavorite(id) }

    fun delete(item: SavedItem): Job = viewModelScope.launch { repository.delete(item) }

    companion object {
        fun factory(repository: ItemRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // modelClass is ignored, so this factory always builds a NotNowViewModel with
                    // the given repository.
                    return NotNowViewModel(repository) as T
                }
            }
        }
    }
}
