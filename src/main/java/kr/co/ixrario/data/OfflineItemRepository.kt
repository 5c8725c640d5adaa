package kr.co.ixrario.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kr.co.ixrario.data.local.AttachmentEntity
import kr.co.ixrario.data.local.ItemDao
import kr.co.ixrario.data.local.ItemEntity
import kr.co.ixrario.data.local.ItemWithAttachments
import kr.co.ixrario.data.local.SavedLinkEntity
import kr.co.ixrario.data.storage.AttachmentStore
import kr.co.ixrario.domain.Attachment
import kr.co.ixrario.domain.ContentClassifier
import kr.co.ixrario.domain.ItemStatus
import kr.co.ixrario.domain.LinkKind
import kr.co.ixrario.domain.SavePurpose
import kr.co.ixrario.domain.SavedItem
import kr.co.ixrario.domain.SavedLink
import kr.co.ixrario.domain.UrlCaptureMethod
import kr.co.ixrario.domain.UrlExtractor

class OfflineItemRepository(
    private val dao: ItemDao,
    private val attachmentStore: AttachmentStore,
    private val classifier: ContentClassifier,
) : ItemRepository {

    /**
     * Trimming the query means leading or trailing spaces never change the result. Filtering by
     * status and text happens inside the dao, and every emission of its flow is mapped to a fresh
     * domain list.
     */
    override fun observe(
        status: ItemStatus,
        query: String,
    ): Flow<List<SavedItem>> =
        dao.observe(status = status, query = query.trim()).map { rows -> rows.map { it.toDomain() } }

    /**
     * Runs on the IO dispatcher because it copies files and writes to the database. It returns the
     * Long that dao.insert gives back.
     */
    override suspend fun add(item: NewItem): Long = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Records each file as soon as it is copied, so the catch block can clean up after a
        // failure partway through. For example, if the third of five imports throws, the first two
        // copies are deleted.
        val imported = mutableListOf<AttachmentEntity>()

        try {
            item.imageUris.forEachIndexed { index, source ->
                val stored = attachmentStore.import(source)
                imported += AttachmentEntity(
                    itemId = 0,
                    relativePath = stored.relativePath,
                    mimeType = stored.mimeType,
                    fileSize = stored.fileSize,
                    sortOrder = index,
                    thumbnailRelativePath = stored.thumbnailRelativePath,
                )
            }

            // The URL is normalized once so the entity, the classifier and buildLinks all receive
            // the same value.
            val normalizedOriginalUrl = UrlExtractor.normalizeHttpUrl(item.originalUrl)

            // A blank title such as "  " trims to empty and is stored as null. An explicit
            // category takes priority over the classifier, and permanentlyKept is true only for
            // KEEP_PERMANENTLY.
            val itemEntity = ItemEntity(
                title = item.title?.trim()?.takeIf { it.isNotEmpty() },
                note = item.note.trim(),
                originalUrl = normalizedOriginalUrl,
                category = item.category ?: classifier.classify(normalizedOriginalUrl),
                purpose = item.purpose,
                permanentlyKept = item.purpose == SavePurpose.KEEP_PERMANENTLY,
                createdAt = now,
                updatedAt = now,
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
                // The thumbnail is deleted only when one was produced. Catching Throwable also
                // covers coroutine cancellation, which is rethrown unchanged.
                entity.thumbnailRelativePath?.let(attachmentStore::delete)
            }
            throw error
        }
    }

    override suspend fun addCapturedScreen(item: CapturedItem): Long = withContext(Dispatchers.IO) {
        // The screenshot is stored before the try block, so if storeScreenshot itself throws,
        // there is no file to remove.
        val screenshot = attachmentStore.storeScreenshot(item.bitmap)
        try {
            // Visible URLs that fail normalization are dropped, and duplicates left after
            // normalization are collapsed.
            val visibleUrls = item.visibleUrls.mapNotNull(UrlExtractor::normalizeHttpUrl).distinct()
            // The fixed title is used only when no URL survived; otherwise the title is null. With
            // originalUrl set to null, every link is EMBEDDED, and the timestamps use the capture
            // time instead of the current time.
            val entity = ItemEntity(
                title = if (visibleUrls.isEmpty()) "화면 저장" else null,
                note = "",
                originalUrl = null,
                category = classifier.classify(visibleUrls.firstOrNull()),
                purpose = SavePurpose.VIEW_LATER,
                createdAt = item.capturedAt,
                updatedAt = item.capturedAt,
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
                        sortOrder = 0,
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
            attachmentStore.delete(screenshot.relativePath)
            screenshot.thumbnailRelativePath?.let(attachmentStore::delete)
            throw error
        }
    }

    /**
     * Passes the current time as the update timestamp; toggleFavorite does the same.
     */
    override suspend fun move(id: Long, status: ItemStatus) =
        dao.updateStatus(id, status, System.currentTimeMillis())

    override suspend fun toggleFavorite(id: Long) =
        dao.toggleFavorite(id, System.currentTimeMillis())

    /**
     * File paths come from the SavedItem passed in, not from a fresh database read.
     */
    override suspend fun delete(item: SavedItem) {
        dao.delete(item.id)
        item.attachments.forEach { attachment ->
            attachmentStore.delete(attachment.relativePath)
            attachment.thumbnailRelativePath?.let(attachmentStore::delete)
        }
    }
}

private fun buildLinks(
    originalUrl: String?,
    note: String,
    extraUrls: List<String>,
    captureMethod: UrlCaptureMethod
): List<SavedLinkEntity> {
    val original = UrlExtractor.normalizeHttpUrl(originalUrl)
    // URLs found in the note are merged with extraUrls and normalized. Any entry equal to the
    // original is then removed, so if the note repeats the original URL, only the ORIGINAL row is
    // kept.
    val embedded = UrlExtractor.extract(note)
        .plus(extraUrls)
        .mapNotNull { UrlExtractor.normalizeHttpUrl(it) }
        .filterNot { it == original }
        .distinct()
    // The ORIGINAL link, when present, comes first, followed by embedded links in the order they
    // were found.
    return buildList {
        original?.let { add(SavedLinkEntity(id = 0, itemId = 0, url = it, kind = LinkKind.ORIGINAL, captureMethod = captureMethod)) }
        embedded.forEach { add(SavedLinkEntity(id = 0, itemId = 0, url = it, kind = LinkKind.EMBEDDED, captureMethod = captureMethod)) }
    }
}

private fun ItemWithAttachments.toDomain(): SavedItem = SavedItem(
    id = item.id,
    title = item.title,
    note = item.note,
    originalUrl = item.originalUrl,
    category = item.category,
    purpose = item.purpose,
    status = item.status,
    favorite = item.favorite,
    permanentlyKept = item.permanentlyKept,
    createdAt = item.createdAt,
    updatedAt = item.updatedAt,
    attachments = attachments.sortedBy { it.sortOrder }.map {
        // Attachments are sorted by sortOrder, which restores the order in which the images were
        // imported.
        Attachment(
            id = it.id,
            relativePath = it.relativePath,
            mimeType = it.mimeType,
            fileSize = it.fileSize,
            sortOrder = it.sortOrder,
            thumbnailRelativePath = it.thumbnailRelativePath
        )
    },
    sourcePackageName = item.sourcePackageName,
    links = links.sortedWith(compareBy({ it.kind }, { it.id })).map {
        // Links are ordered by the natural order of kind, then by id within each kind.
        SavedLink(id = it.id, url = it.url, kind = it.kind, captureMethod = it.captureMethod)
    }
)
