package kr.co.ixrario.data

import kr.co.ixrario.data.local.ItemWithAttachments
import kr.co.ixrario.data.local.SavedLinkEntity
import kr.co.ixrario.domain.Attachment
import kr.co.ixrario.domain.LinkKind
import kr.co.ixrario.domain.SavedItem
import kr.co.ixrario.domain.SavedLink
import kr.co.ixrario.domain.UrlCaptureMethod
import kr.co.ixrario.domain.UrlExtractor

/**
 * Link rows are built with id and itemId set to 0; ItemDao.insert replaces itemId with the
 * generated item id. The original URL comes first, then the embedded ones.
 */
private fun buildLinks(
    originalUrl: String?,
    note: String,
    extraUrls: List<String>,
    captureMethod: UrlCaptureMethod
): List<SavedLinkEntity> {
    val original = UrlExtractor.normalizeHttpUrl(originalUrl)
    val embedded = UrlExtractor.extract(note)
        .plus(extraUrls)
        .mapNotNull { UrlExtractor.normalizeHttpUrl(it) }
        .filterNot { it == original }
        .distinct()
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
        SavedLink(id = it.id, url = it.url, kind = it.kind, captureMethod = it.captureMethod)
    }
)
