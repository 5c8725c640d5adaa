/*
 * Describes an item before it is stored, as passed to ItemRepository.add. By default it is a
 * manual capture with no source app and no extra URLs.
 */
package kr.co.ixrario.data

import android.net.Uri
import kr.co.ixrario.domain.ContentCategory
import kr.co.ixrario.domain.SavePurpose
import kr.co.ixrario.domain.UrlCaptureMethod

data class NewItem(
    val title: String?,
    val note: String,
    val originalUrl: String?,
    val category: ContentCategory?,
    val purpose: SavePurpose,
    val imageUris: List<Uri>,
    val sourcePackageName: String? = null,
    val captureMethod: UrlCaptureMethod = UrlCaptureMethod.MANUAL,
    val extraUrls: List<String> = emptyList()
)
