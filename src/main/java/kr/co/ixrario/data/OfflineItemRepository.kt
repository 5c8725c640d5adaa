package kr.co.ixrario.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kr.co.ixrario.data.local.AttachmentEntity
import kr.co.ixrario.data.local.ItemDao
import kr.co.ixrario.data.local.ItemEntity
import kr.co.ixrario.data.local.SavedLinkEntity
import kr.co.ixrario.data.storage.AttachmentStore
import kr.co.ixrario.domain.ContentClassifier
import kr.co.ixrario.domain.ItemStatus
import kr.co.ixrario.domain.LinkKind
import kr.co.ixrario.domain.SavePurpose
import kr.co.ixrario.domain.SavedItem
import kr.co.ixrario.domain.UrlCaptureMethod
import kr.co.ixrario.domain.UrlExtractor

class OfflineItemRepository(
    private val dao: ItemDao,
    private val attachmentStore: AttachmentStore,
    private val classifier: ContentClassifier,
) : ItemRepository {

    override fun observe(
        status: ItemStatus,
        query: String,
    ): Flow<List<SavedItem>> =
        dao.observe(status = status, query = query.trim()).map { rows -> rows.map { it.toDomain() } }

    override suspend fun add(item: NewItem): Long = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val imported = mutableListOf<AttachmentEntity>()

        // Copied files are collected as they are imported, so a failure partway through the loop
        // removes only the files already copied.
        try {
            item.imageUris.forEachIndexed { index, source ->
                val stored = attachmentStore.import(source)
                imported += AttachmentEntity(
                    itemId = 0,
                    relativePath = stored.relativePath,
                    mimeType = stored.mimeType,
                    fileSize = stored.fileSize,
                    position = index,
                    thumbnailRelativePath = stored.thumbnailRelativePath,
                )
            }

            // Normalized once so the stored URL, the category guess and the link list all see the
            // same value.
            val normalizedOriginalUrl = UrlExtractor.normalizeHttpUrl(item.originalUrl)

            val itemEntity = ItemEntity(
                title = item.title?.trim()?.takeIf { it.isNotEmpty() },
                note = item.note.trim(),
                originalUrl = normalizedOriginalUrl,
                category = item.category ?: classifier.classify(normalizedOriginalUrl),
                purpose = item.purpose,
                keepPermanently = item.purpose == SavePurpose.KEEP_PERMANENTLY,
                createdAtMillis = now,
                updatedAtMillis = now,
                sourcePackageName = item.sourcePackageName,
            )
            val links = buildLinks(
                originalUrl = normalizedOriginalUrl,
                note = item.note,
                extraUrls = item.extraUrls,
                captureMethod = item.captureMethod,
            )
            dao.insert(itemEntity, attachments = imported, links = links)
        } catch (error: Throwable) {
            // Remove the copied files so a failed insert leaves no orphans behind.
            imported.forEach { entity ->
                attachmentStore.delete(entity.relativePath)
                entity.thumbnailRelativePath?.let(attachmentStore::delete)
            }
            // Rethrown after cleanup so the caller still sees the failure and no id is returned.
            throw error
        }
    }

    override suspend fun addCapturedScreen(item: CapturedItem): Long = withContext(Dispatchers.IO) {
        val screenshot = attachmentStore.storeScreenshot(item.bitmap)
        try {
            // Drops URLs that don't normalize, and removes duplicates so each visible URL is saved
            // as one link; the first remaining URL drives the category.
            val visibleUrls = item.visibleUrls.mapNotNull(UrlExtractor::normalizeHttpUrl).distinct()
            // The fixed title is used only when no URL was captured; otherwise the title stays
            // null.
            val entity = ItemEntity(
                title = if (visibleUrls.isEmpty()) "화면 저장" else null,
                note = "",
                originalUrl = null,
                category = classifier.classify(visibleUrls.firstOrNull()),
                purpose = SavePurpose.VIEW_LATER,
                createdAtMillis = item.capturedAt,
                updatedAtMillis = item.capturedAt,
                sourcePackageName = item.sourcePackageName,
            )
            dao.insert(
                item = entity,
                attachments = listOf(
                    AttachmentEntity(
                        itemId = 0,
                        relativePath = screenshot.relativePath,
                        mimeType = screenshot.mimeType,
                        fileSize = screenshot.fileSize,
                        position = 0,
                        thumbnailRelativePath = screenshot.thumbnailRelativePath,
                    ),
                ),
                links = visibleUrls.map { url ->
                    SavedLinkEntity(
                        itemId = 0,
                        url = url,
                        kind = LinkKind.EMBEDDED,
                        captureMethod = UrlCaptureMethod.ACCESSIBILITY,
                    )
                },
            )
        } catch (error: Throwable) {
            // The screenshot is stored before the try, so this runs only when a stored file
            // exists; the rethrow keeps the original failure for the caller.
            attachmentStore.delete(screenshot.relativePath)
            screenshot.thumbnailRelativePath?.let(attachmentStore::delete)
            throw error
        }
    }

    override suspend fun move(id: Long, status: ItemStatus) =
        dao.updateStatus(id, status, System.currentTimeMillis())

    override suspend fun toggleFavorite(id: Long) =
        dao.toggleFavorite(id, System.currentTimeMillis())

    override suspend fun delete(item: SavedItem) {
        // The row is deleted before the files: if this throws, the files are kept, and if a file
        // delete fails afterwards, the row is already gone.
        dao.delete(item.id)
        item.attachments.forEach { attachment ->
            attachmentStore.delete(attachment.relativePath)
            attachment.thumbnailRelativePath?.let(attachmentStore::delete)
        }
    }
}
